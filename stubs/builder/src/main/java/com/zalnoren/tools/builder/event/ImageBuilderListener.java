/*
 * Stand-in for the image builder plug-in: what its listeners implement.
 */
package com.zalnoren.tools.builder.event;

/**
 * Hears the image builder's events.
 */
public interface ImageBuilderListener {
  void handle(ImageBuilderEvent event);
}
