/*
 * Content that exposes an IPlayable delegate for playback.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.content.delegates.IPlayable;

public interface IPlayableContent {
    public IPlayable getPlayDelegate();
}
