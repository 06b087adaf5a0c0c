/*
 * Stand-in for the image builder plug-in: it keeps the current runtime location and tells its
 * listeners when it changes, nothing more.
 */
package com.zalnoren.tools.builder;

import java.util.ArrayList;
import java.util.List;

import com.zalnoren.tools.builder.event.ImageBuilderEvent;
import com.zalnoren.tools.builder.event.ImageBuilderListener;

/**
 * Holds the current runtime location and the listeners to tell when it changes.
 */
public final class BuilderCore {
  /** The system property that gives the runtime location the builder starts with. */
  public static final String RUNTIME_PROPERTY = "com.zalnoren.tools.builder.runtime"; //$NON-NLS-1$

  private static final List listeners = new ArrayList();

  private static String currentRuntimeLocation = System.getProperty(RUNTIME_PROPERTY);

  private BuilderCore() {
  }

  public static synchronized void addImageBuilderListener(ImageBuilderListener listener) {
    listeners.add(listener);
  }

  public static synchronized void removeImageBuilderListener(ImageBuilderListener listener) {
    listeners.remove(listener);
  }

  /**
   * @return the folder of the current runtime image, or null when there is none
   */
  public static synchronized String getCurrentRuntimeLocation() {
    return currentRuntimeLocation;
  }

  /**
   * Makes the given folder the current runtime image and hands every listener an event of type 1
   * that carries it.
   */
  public static void setCurrentRuntimeLocation(String location) {
    Object[] targets;
    synchronized (BuilderCore.class) {
      currentRuntimeLocation = location;
      targets = listeners.toArray();
    }
    ImageBuilderEvent event = new ImageBuilderEvent(1, location);
    for (int i = 0; i < targets.length; i++) {
      ((ImageBuilderListener) targets[i]).handle(event);
    }
  }
}
