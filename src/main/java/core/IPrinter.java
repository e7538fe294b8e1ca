/*
 * Printer plug-in marker: it extends IPlugin and adds no methods.
 */
package core;

import pluginbase.IPlugin;

public interface IPrinter extends IPlugin {
}
