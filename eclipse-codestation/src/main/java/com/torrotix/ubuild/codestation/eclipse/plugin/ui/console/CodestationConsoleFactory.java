package com.torrotix.ubuild.codestation.eclipse.plugin.ui.console;

import com.torrotix.ubuild.codestation.eclipse.plugin.CodestationPlugin;

import java.util.Arrays;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;

/**
 * Opens the plug-in's console from the Console view's menu, and shows it when a resolve starts.
 */
public class CodestationConsoleFactory implements IConsoleFactory {

    public void openConsole() {
        showConsole();
    }

    /**
     * Registers the plug-in's console again if it was closed, then brings it to the front. Does
     * nothing when the plug-in has no console.
     */
    public static void showConsole() {
        CodestationConsole console = CodestationPlugin.getInstance().getConsole();
        if (console != null) {
            IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
            if (!Arrays.asList(manager.getConsoles()).contains(console)) {
                manager.addConsoles(new IConsole[] { console });
            }
            manager.showConsoleView(console);
        }
    }
}
