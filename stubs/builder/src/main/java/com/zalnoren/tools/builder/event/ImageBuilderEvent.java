/*
 * Stand-in for the image builder plug-in: the event that it hands its listeners.
 */
package com.zalnoren.tools.builder.event;

/**
 * A change in the image builder. Type 1: the current runtime location changed, and newValue holds
 * the new location.
 */
public final class ImageBuilderEvent {
  public final int type;

  public final Object newValue;

  public ImageBuilderEvent(int type, Object newValue) {
    this.type = type;
    this.newValue = newValue;
  }
}
