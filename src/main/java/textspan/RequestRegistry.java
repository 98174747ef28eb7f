package textspan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tunnel.AppRoutingSettings;
import app.tunnel.SettingsSource;
import app.tunnel.SettingsWriter;

/**
 * The per-app routing settings, stored as the "routing-v1" text of AppRoutingSettings.toRoutingText.
 * No stored text, or text that is not that format, reads as the default settings.
 */
public final class RequestRegistry {
    public final SettingsSource source;
    public final SettingsWriter writer;

    public RequestRegistry(SettingsSource source, SettingsWriter writer) {
        this.source = source;
        this.writer = writer;
    }

    public synchronized AppRoutingSettings getAppRoutingSettings() {
        String text = (String) source.get();
        List<String> lines = text == null ? List.of() : Arrays.asList(text.split("\n", -1));
        if (lines.size() < 2 || !lines.get(0).equals("routing-v1") || !List.of("0", "1").contains(lines.get(1))) return new AppRoutingSettings();
        List<String> packages = new ArrayList<>();
        for (String name : lines.subList(2, lines.size())) {
            if (!AppRoutingSettings.packageNamePattern.matches(name)) return new AppRoutingSettings();
            packages.add(name);
        }
        return new AppRoutingSettings(lines.get(1).equals("1"), packages);
    }

    // Stores the settings; false when the write was not committed.
    public synchronized boolean B(AppRoutingSettings settings) {
        return (Boolean) writer.accept(settings.toRoutingText());
    }
}
