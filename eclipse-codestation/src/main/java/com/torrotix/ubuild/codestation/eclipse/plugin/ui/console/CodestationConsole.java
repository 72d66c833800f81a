package com.torrotix.ubuild.codestation.eclipse.plugin.ui.console;

import com.torrotix.ubuild.codestation.eclipse.plugin.Compat;

import java.io.PrintWriter;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleListener;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

/**
 * Message console titled "CodeStation". Its writer is created later on the UI thread, and lines
 * logged before then are dropped.
 */
public class CodestationConsole 
extends MessageConsole {

    /** The output writer */
    private PrintWriter out = null;
    
    /** Initialized flag */
    private boolean initialized;
    
    /** Flag indicating if console is currently visible */
    private boolean visible;
    
    /** Flag indicating if the console should show when a message is received */
    private boolean showOnMessage;
    
    private IConsoleManager consoleManager; 
    
    /**
     * Guards out and initialized, which are set on the UI thread but read by callers on any
     * thread.
     */
    private Object lock = new Object();
    
    /**
     * Constructor
     */
    public CodestationConsole() {
        super("CodeStation", null);
        consoleManager = ConsolePlugin.getDefault().getConsoleManager();
    }
    
    public void log(String msg) {
        appendLine(msg);
    }
    
    public void log(Throwable t) {
        if (t == null) return;
        synchronized (lock) {
            if (initialized) {
                // Stack traces before initialization are dropped, and unlike log(String) this never
                // asks to show the console.
                t.printStackTrace(out);
            }
        }
    }
    
    /** Class used to sync console state with the state
     * of console manager
     */
    public class MyLifecycle implements IConsoleListener{

        public void consolesAdded(IConsole[] consoles) {
            for (int i = 0; i < consoles.length; i++) {
                IConsole console = consoles[i];
                // Reacts only to this console; other consoles in the same batch are ignored.
                if (console == CodestationConsole.this) {
                    init();
                }
            }
        }

        public void consolesRemoved(IConsole[] consoles) {
            for (int i = 0; i < consoles.length; i++) {
                IConsole console = consoles[i];
                if (console == CodestationConsole.this) {
                    // Unregisters the listener before dispose, so later add or remove events no
                    // longer reach this console.
                    ConsolePlugin.getDefault().getConsoleManager()
                        .removeConsoleListener(this);
                    dispose();
                }
            }
        }
    }
    
    /** 
     * @see 
     * org.eclipse.ui.console.AbstractConsole#init()
     */
    @Override
    protected void init() {
        super.init();
        
        
        // We need to initialize the writer in
        // the UI thread since several things rely
        // on Display.getCurrent which return null
        // in other threads.
        Display.getDefault().asyncExec(new Runnable(){
            public void run() {
                initializeStreams();
            }
        });
    }
    
    
    private void initializeStreams() {
        synchronized (lock) {            
            // init may run again, and this flag keeps a single message stream.
            if (!initialized) {
                // If the out allocated here is printed to, the console will
                // appear.
                out = Compat.toWriter(newMessageStream());
                initialized = true;
            }
        }
    }
   
    
    private void appendLine(String line) {
        // Called before taking the lock, so showing the view never happens while the lock is held.
        showConsole();
        synchronized (lock) {
            if (initialized) {
                out.println(line);
            }
        }
    }
    
    private void showConsole() {
        show(false);
    }
    
    public void show(boolean showNoMatterWhat) {
        // Show only if requested explicitly or if the console is set to
        // show on messages.
        if (showNoMatterWhat || showOnMessage) {
            if (!visible) {
                // When not visible, the factory shows it rather than the console manager.
                CodestationConsoleFactory.showConsole();
            } else {
                consoleManager.showConsoleView(this);
            }
        }
    }
    
    public PrintWriter getOut() {
        // Null until initializeStreams has run on the UI thread.
        return out;
    }
    
    
}
