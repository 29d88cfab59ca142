/*
 * Holds one shared map from string keys to Swing components, created on the first call to
 * getManager.
 */
package landelia.ui;

import java.awt.Component;
import java.util.HashMap;

public class ComponentManager extends HashMap<String, Component> {
  private static ComponentManager manager = null;

  private ComponentManager() {
    super();
  }

  public static ComponentManager getManager() {
    if (manager == null)
      manager = new ComponentManager();
    return manager;
  }
}
