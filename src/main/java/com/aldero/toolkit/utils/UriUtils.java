package com.aldero.toolkit.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils
{

   public static final Uri stringToAndroidUri( String uriString )
   {
      return Uri.parse( uriString );
   }

   public static final URI stringToJavaUri( String uriString ) throws URISyntaxException
   {
      Uri androidUri = stringToAndroidUri( uriString );
      
      String scheme = androidUri.getScheme( );
      String fragment = androidUri.getFragment( );
      URI javaUri;
      if ( androidUri.isOpaque( ) )
      {
         // An opaque URI such as mailto:x has no authority or path, so only its scheme specific
         // part is carried over.
         javaUri = new URI( scheme, androidUri.getSchemeSpecificPart( ), fragment );
      }
      else
      {
         // The multi-argument URI constructor quotes illegal characters, unlike new URI(String).
         javaUri = new URI( scheme, androidUri.getAuthority( ), androidUri.getPath( ), androidUri.getQuery( ), fragment );
      }

      return javaUri;
   }

   public static final Uri resolveUri( Uri baseUri, String resolvedUriString )
   {
      Uri resolvedUri = stringToAndroidUri( resolvedUriString );

      // Absolute strings are returned parsed and unchanged; only relative ones are joined onto the
      // base.
      if ( ! resolvedUri.isAbsolute( ) )
      {
         Uri.Builder builder = baseUri.buildUpon( );
         builder.appendEncodedPath( resolvedUri.getEncodedPath( ) );

         String fragment = resolvedUri.getEncodedFragment( );

         // For a file base, the raw string is appended unless it carries a fragment and looks like
         // "x.pdf#<digits>", in which case the fragment is kept as a page reference. baseUri must
         // have a scheme, or this line throws.
         if ( baseUri.getScheme( ).equalsIgnoreCase( "file" ) && ( fragment == null || ! resolvedUriString.matches( "^.*.[pP][dD][fF]#[0-9]+$" ) ) )
         {
            // use Android's withAppendedPath if the resolved Uri looks like a file and there isn't a page component.
            resolvedUri = Uri.withAppendedPath( baseUri, resolvedUriString );
         }
         else
         {
            if ( fragment != null )
            {
               builder.encodedFragment( fragment );
            }
            String query = resolvedUri.getEncodedQuery( );
            if ( query != null )
            {
               builder.encodedQuery( query );
            }
            resolvedUri = builder.build( );
         }
      }

      return resolvedUri;
   }

   /**
    * Creates a file from the supplied Uri.
    * 
    * @param uri Uri to the file.
    * @return File representing the Uri.
    */
   public static File fileFromUri( Uri uri )
   {
      if ( uri == null )
      {
         throw new NullPointerException( "URI must not be null." );
      }
      // Both checks are needed: the scheme test alone accepts no relative URI, and relative URIs
      // carry no scheme to test.
      if ( uri.isRelative( ) || ! isFileUri( uri ) )
      {
         throw new IllegalArgumentException( "The URI must be an absolute file URI." );
      }
      return new File( uri.getPath( ) );
   }

   public static boolean isFileUri( Uri uri )
   {
      return ( "file".equalsIgnoreCase( uri.getScheme( ) ) );
   }

   public static boolean isHttpUri( Uri uri )
   {
      return ( "http".equalsIgnoreCase( uri.getScheme( ) ) ||
               "https".equalsIgnoreCase( uri.getScheme( ) ) );
   }

   /**
    * @param uri Uri to check.
    * @return true if the uri is resolvable, ie it's not a filesystem uri that doesn't exist, nor an http uri while
    *         we aren't connected online.
    */
   public static boolean isResolvableUri( Uri uri, NetworkUtils networkUtils )
   {
      boolean resolvable = false;
      // A file URI counts as resolvable only if the file exists. An http or https URI counts only
      // while online. Any other scheme always counts.
      if ( ( isFileUri( uri ) && fileFromUri( uri ).exists( ) ) ||
           ( ! isFileUri( uri ) && ( ! isHttpUri( uri ) || networkUtils.isOnline( ) ) ) )
      {
         resolvable = true;
      }
      return resolvable;
   }

   public static boolean isUriValid( String href )
   {
      boolean hrefIsValid = false;
      if ( ! Strings.isNullOrEmpty( href ) )
      {
         Uri uri = UriUtils.stringToAndroidUri( href );
         // Requires a scheme, so relative references such as "page.html" are rejected.
         if ( uri != null && uri.getScheme( ) != null )
         {
            hrefIsValid = true;
         }
      }

      return hrefIsValid;
   }

   public static boolean isFileUriValid( String href )
   {
      boolean hrefIsValid = false;
      if ( ! Strings.isNullOrEmpty( href ) )
      {
         try
         {
            Uri uri = UriUtils.stringToAndroidUri( href );
            // fileFromUri throws for non-file or relative URIs, and the catch turns that into
            // false.
            File file = fileFromUri( uri );
            if ( file != null )
            {
               hrefIsValid = true;
            }
         }
         catch ( Exception e )
         {
            // No need to do anything with exception, hrefIsValid stays false.
         }

      }
      return hrefIsValid;
   }
   
   public static String combinePathParts( String base, String child )
   {
      // Exactly one slash is kept at the join: "a/" and "/b" give "a/b", and "a" and "b" give
      // "a/b".
      if ( ( base.endsWith( "/" ) && ! child.startsWith( "/" ) ) ||
           ( ! base.endsWith( "/" ) && child.startsWith( "/" ) ) )
      {
         return base + child;
      }
      if ( base.endsWith( "/" ) && child.startsWith( "/" ) )
      {
         return base + child.substring( 1 );
      }
      return base + "/" + child;
   }

   /**
    * Gets the mime type based on the uri's extension
    * 
    * @param uri Uri to get the mime type for.
    * @return the mime type for the specific file.
    */
   public static String getMimeType( Uri uri )
   {
      String type = null;
      // The extension is taken from the full URI string; an unknown extension yields null.
      String extension = MimeTypeMap.getFileExtensionFromUrl( uri.toString( ) );
      if ( extension != null )
      {
         type = MimeTypeMap.getSingleton( ).getMimeTypeFromExtension( extension );
      }
      return type;
   }
}
