package com.aldero.toolkit.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils
{

   public static int dpToPx( DisplayMetrics metrics, float dp )
   {
      // Uses the physical horizontal dpi rather than the density bucket, so results follow the
      // real screen, for example 320 xdpi and 10 dp give 20 px.
      return Math.round( ( metrics.xdpi / ( float ) DisplayMetrics.DENSITY_DEFAULT ) * dp );
   }

   public static int spToPx( DisplayMetrics metrics, float sp )
   {
      return Math.round( metrics.scaledDensity * sp );
   }

   /**
    * Posts an invalidation request, using a platform-compatible method.
    * 
    * @param view The view to invalidate.
    */
   @SuppressLint( "NewApi" )
   public static void postInvalidateWithCompatibility( final View view )
   {
      // postInvalidateOnAnimation exists only from API 16, so older versions fall back to
      // postInvalidate.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
      {
         view.postInvalidateOnAnimation( );
      }
      else
      {
         view.postInvalidate( );
      }
   }

   /**
    * Sets visibility to a view on the main thread.
    * 
    * @param view The view of which visibility will be changed.
    * @param visibility The visibility value to be set to the view.
    */
   public static void postVisibility( final View view, final int visibility )
   {
      Looper looper = Looper.myLooper( );
      // On the main thread the visibility is applied at once; on any other thread it is posted and
      // applied later.
      if ( looper == Looper.getMainLooper( ) )
      {
         view.setVisibility( visibility );
      }
      else
      {
         view.post( new Runnable( )
         {
            @Override
            public void run( )
            {
               view.setVisibility( visibility );
            }
         } );
      }
   }
   
   /**
    * Checks whether the touch falls into the view's bounds. 
    *
    * @param view The view for which the hit test will be performed.
    * @param rawX The raw X coordinate for the touch.
    * @param rawY The raw Y coordinate for the touch.
    * 
    * @return True if the touch falls inside the view's bounds, otherwise false.
    */
   public static boolean childViewHitTest(View view, float rawX, float rawY)
   {        
       Rect rect = new Rect();
       int[] location = new int[2];

       view.getLocationOnScreen( location );
       // Both the bounds and the raw touch are in screen coordinates. The floats are truncated
       // toward zero before the test.
       rect.set( location[ 0 ],
                 location[ 1 ], 
                 location[ 0 ] + view.getWidth(),
                 location[ 1 ] + view.getHeight() );
       
       return rect.contains( ( int ) rawX, ( int ) rawY );
   }

   /**
    * Sets Child's Viewport Rect relative to Parent View port Rect
    * @param parentViewport Parent View Port Rect.
    * @param childRect Child Rect whose Viewport Rect is computed. 
    * @param childViewport Child View port Rect, receives the result.
    * 
    */
   public static void setChildViewportRectRelativeToParentViewportRect( Rect parentViewport, Rect childRect, Rect childViewport )
   {
      if ( childViewport == null )
      {
         throw new IllegalArgumentException( "Child Viewport should not be null" );
      }
      if ( childRect == null )
      {
         // A null child yields an empty viewport; a null parentViewport throws when the child is
         // not null.
         childViewport.set( 0, 0, 0, 0 );
      }
      else
      {
         if ( childViewport.setIntersect( childRect, parentViewport ) )
         {
            // Translates the intersection into the parent's coordinate space. For example, a
            // parent at (100,50) and an intersection at (120,60) give (20,10).
            childViewport.offset( -parentViewport.left, -parentViewport.top );
         }
         else
         {
            childViewport.set( 0, 0, 0, 0 );
         }
      }
   }
   
   
}
