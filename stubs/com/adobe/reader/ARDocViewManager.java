/*
 * Stand-in for the PDF engine's per-document view manager, which does not ship with this build.
 * The stand-in engine keeps no view state per document, so it only serves as the type that names
 * a document's views when a cache is trimmed.
 */
package com.adobe.reader;

public class ARDocViewManager
{
}
