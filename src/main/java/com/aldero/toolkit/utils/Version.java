/*
 * Holds a three-part major.minor.revision version with parsing, formatting, ordering and
 * serialization. fromString fills the parts from dot-separated tokens. equals, hashCode and
 * compareTo all use major, minor and revision in that order. writeObject and readObject share one
 * stream layout: a long followed by three ints.
 */
package com.aldero.toolkit.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable< Version >
{
   private static final long serialVersionUID = 1L;
   /**
    * The escaped dot matches a literal '.', not any character.
    */
   private static final Pattern _versionParsePattern = Pattern.compile( "\\." );

   /**
    * Not final, because fromString and readObject assign the parts after construction.
    */
   private int _major;
   private int _minor;
   private int _revision;

   /**
    * The no-argument constructor yields 0.0.0.
    */
   public Version( )
   {
      this( 0, 0, 0 );
   }

   public Version( int major, int minor )
   {
      this( major, minor, 0 );
   }

   public Version( int major, int minor, int revision )
   {
      _major = major;
      _minor = minor;
      _revision = revision;
   }

   public int getMajor( )
   {
      return _major;
   }

   public int getMinor( )
   {
      return _minor;
   }

   public int getRevision( )
   {
      return _revision;
   }

   @Override
   public boolean equals( Object other )
   {
      // Starts true, so identity or equal parts keep it true; a non-Version or any differing part
      // clears it.
      boolean result = true;

      if ( other instanceof Version )
      {
         Version otherVersion = ( Version ) other;
         if ( ( otherVersion != this ) &&    // same instance
              ( ( _major != otherVersion._major ) ||
                ( _minor != otherVersion._minor ) ||
                ( _revision != otherVersion._revision ) ) )
         {
            result = false;
         }
      }
      else // other is not a Version object
      {
         result = false;
      }

      return result;
   }

   @Override
   public int hashCode( )
   {
      // Return a hashCode that respects value equality. The following properties
      // must be true:
      //
      //   1. If obj1.equals(obj2) then obj1.hashCode() == obj2.hashCode()
      //
      //   2. hashCode() must consistently return the same integer, provided that
      //      the object is not modified

      final int multiplier = 37; // The typical Java idiom for hashing multiple values together.

      // Example: 1.2.3 hashes to (1*37+2)*37+3 = 1446, and any equal version gives the same value.
      int result = _major;
      result = ( multiplier * result ) + _minor;
      result = ( multiplier * result ) + _revision;

      return result;
   }

   @Override
   @SuppressLint("DefaultLocale")
   public String toString( )
   {
      // Always prints three parts, e.g. 2.0.0, whereas toCompactString prints 2.
      return String.format( "%d.%d.%d", _major, _minor, _revision );
   }

   public String toCompactString( )
   {
      String str = String.valueOf( _major );
      // Trailing zero parts are dropped: 2.1.0 gives "2.1", but 2.0.3 keeps its zero as "2.0.3".
      if ( _minor != 0 || _revision != 0 )
      {
         str += "." + _minor;
         if ( _revision != 0 )
         {
            str += "." + _revision;
         }
      }
      return str;
   }

   public static Version fromString( String s )
   {
      Version version = new Version( );

      String[] tokens = _versionParsePattern.split( s );

      // Parts parsed before a bad token keep their values and the rest stay 0: "1.x.3" gives
      // 1.0.0, and "" gives 0.0.0.
      try
      {
         if ( tokens.length > 0 )
         {
            version._major = Integer.parseInt( tokens[ 0 ] );
         }
         if ( tokens.length > 1 )
         {
            version._minor = Integer.parseInt( tokens[ 1 ] );
         }
         if ( tokens.length > 2 )
         {
            version._revision = Integer.parseInt( tokens[ 2 ] );
         }
      }
      catch ( NumberFormatException e )
      {
         //Invalid input
      }

      return version;
   }

   @Override
   public int compareTo( Version other )
   {
      int result;

      if ( _major != other._major )
      {
         // The sign gives the order; the magnitude is the difference of the first unequal part,
         // e.g. 2.0.0 against 1.9.9 gives 1.
         result = _major - other._major;
      }
      else if ( _minor != other._minor )
      {
         result = _minor - other._minor;
      }
      else
      {
         result = _revision - other._revision;
      }

      return result;
   }

   private void writeObject( ObjectOutputStream stream ) throws IOException
   {
      // Writes the fields directly as a long and three ints, with no defaultWriteObject, so
      // readObject must read the same sequence.
      stream.writeLong( serialVersionUID ); // store the SUID in the data stream
      stream.writeInt( _major );
      stream.writeInt( _minor );
      stream.writeInt( _revision );
   }

   private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException
   {
      // skip the stored SUID
      stream.readLong( );
      // Reads the parts in the same order writeObject wrote them: major, minor, revision.
      _major = stream.readInt( );
      _minor = stream.readInt( );
      _revision = stream.readInt( );
   }
}
