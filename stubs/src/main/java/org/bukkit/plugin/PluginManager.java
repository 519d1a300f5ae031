// Stand-in for the Bukkit API: loads the plug-in jars of plugins/ by their plugin.yml, enables and
// disables them, registers their @EventHandler methods, fires events and dispatches commands.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final List<Handler> handlers = new ArrayList<Handler>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Unlike Bukkit, which orders jars by dependencies, skips ones that fail and leaves enabling
     * to the server, this loads in file-name order, stops at the first failure and enables all.
     */
    public void loadPlugins(File folder) throws Exception {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            PluginDescriptionFile description;
            try (JarFile file = new JarFile(jar)) {
                description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
            }
            ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(server, description);
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            plugin.setEnabled(true);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.isAnnotationPresent(EventHandler.class) && parameters.length == 1 && Event.class.isAssignableFrom(parameters[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /**
     * Handlers run in registration order, without Bukkit's event priorities or ignoreCancelled.
     */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<Handler>(handlers)) {
            if (handler.plugin().isEnabled() && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getDescription().getName());
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Bukkit also unregisters the plug-in's listeners and cancels its tasks; here only the flag
     * changes.
     */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            disablePlugin(plugin);
        }
    }

    // Hands the command to the enabled plug-in whose plugin.yml names this label or has it as an alias.
    public boolean dispatchCommand(CommandSender sender, String label, String[] args) {
        for (JavaPlugin plugin : plugins) {
            String name = plugin.getDescription().findCommand(label);
            if (name != null && plugin.isEnabled()) {
                plugin.onCommand(sender, new Command(name), label, args);
                return true;
            }
        }
        return false;
    }
}
