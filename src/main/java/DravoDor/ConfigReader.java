package DravoDor;

/**
 * Reads settings of a connection's configuration.
 */
public class ConfigReader {
   private final PropertyBag config;

   public ConfigReader(PropertyBag config) {
      this.config = config;
   }
}
