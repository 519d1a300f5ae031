// Stand-in for the Bukkit API: a plug-in's plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, List<String>> commands = new LinkedHashMap<String, List<String>>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        // A missing name, main or version becomes the text "null" here, where Bukkit rejects the
        // file with an InvalidDescriptionException.
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = String.valueOf(yaml.get("version"));
        Map<String, Object> declared = (Map<String, Object>) yaml.get("commands");
        if (declared != null) {
            for (Map.Entry<String, Object> command : declared.entrySet()) {
                List<String> names = new ArrayList<String>();
                names.add(command.getKey().toLowerCase());
                Map<String, Object> options = (Map<String, Object>) command.getValue();
                Object aliases = options == null ? null : options.get("aliases");
                if (aliases instanceof List) {
                    for (Object alias : (List<Object>) aliases) {
                        names.add(String.valueOf(alias).toLowerCase());
                    }
                } else if (aliases != null) {
                    names.add(String.valueOf(aliases).toLowerCase());
                }
                commands.put(command.getKey(), names);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    // The command whose name or alias is this label, or null.
    public String findCommand(String label) {
        // Bukkit's description has no such lookup and exposes the commands as a map.
        for (Map.Entry<String, List<String>> command : commands.entrySet()) {
            if (command.getValue().contains(label.toLowerCase())) {
                return command.getKey();
            }
        }
        return null;
    }
}
