package pluginbase;

/**
 * Marks a class the host loads as a plug-in.
 */
public interface IPlugin {
}
