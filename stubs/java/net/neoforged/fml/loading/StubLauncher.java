// Stand-in for NeoForge's loader and Mixin service. Usage: StubLauncher <game dir> <pack folder>...
package net.neoforged.fml.loading;

import com.google.gson.Gson;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

public class StubLauncher extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    private static ClassLoader gameLoader;
    private final Map<IPropertyKey, Object> properties = new HashMap<>();

    public static void main(String[] args) throws Exception {
        List<Map<?, ?>> loaded = reload(Path.of(args[0]), Stream.of(args).skip(1).map(Path::of).toList());
        System.out.println("Loaded " + loaded.get(0).size() + " recipes and " + loaded.get(1).size() + " item tags");
    }

    // Loads the mod once per JVM, then reloads the packs; gives the loaded recipes and item tags.
    public static List<Map<?, ?>> reload(Path gameDir, List<Path> packs) throws Exception {
        FMLPaths.GAMEDIR.set(gameDir);
        if (gameLoader == null) {
            gameLoader = loadMod();
        }
        Class<?> managerClass = gameLoader.loadClass("net.minecraft.server.packs.resources.ResourceManager");
        Object manager = managerClass.getConstructor(List.class).newInstance(packs);
        Map<?, ?> recipes = new HashMap<>();
        gameLoader.loadClass("net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener")
                .getMethod("scanDirectory", managerClass, String.class, Gson.class, Map.class)
                .invoke(null, manager, "recipe", new Gson(), recipes);
        Class<?> tagLoader = gameLoader.loadClass("net.minecraft.tags.TagLoader");
        Object tags = tagLoader.getMethod("load", managerClass)
                .invoke(tagLoader.getConstructor(String.class).newInstance("tags/item"), manager);
        return List.of(recipes, (Map<?, ?>) tags);
    }

    private static ClassLoader loadMod() throws Exception {
        Path toml = Path.of(StubLauncher.class.getResource("/META-INF/neoforge.mods.toml").toURI());
        Properties metadata = new Properties();
        // Properties reads the TOML line by line, so section headers become keys with empty values
        // and a key repeated in several sections keeps its last value, unlike NeoForge's TOML
        // parser.
        metadata.load(new StringReader(Files.readString(toml)));
        MixinBootstrap.init();
        StubLauncher service = (StubLauncher) MixinService.getService();
        String modClass = findModClass(service, toml.getParent().getParent(), metadata.getProperty("modId").replace("\"", ""));
        IMixinTransformer transformer = service.getInternal(IMixinTransformerFactory.class).createTransformer();
        MixinExtrasBootstrap.init();
        Mixins.addConfiguration(metadata.getProperty("config").replace("\"", ""));
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        // Minecraft and the mod come through Mixin's transformer; the rest from the class path.
        String modPackage = modClass.substring(0, modClass.lastIndexOf('.') + 1);
        ClassLoader loader = new ClassLoader(null) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (!name.startsWith("net.minecraft.") && !name.startsWith(modPackage)) {
                    return StubLauncher.class.getClassLoader().loadClass(name);
                }
                try (InputStream in = service.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // Only a no-argument constructor is called; NeoForge can also pass the mod's event bus,
        // container or dist to the constructor.
        loader.loadClass(modClass).getConstructor().newInstance();
        return loader;
    }

    // Reads the mod's classes without loading them, as NeoForge's scan does.
    private static String findModClass(StubLauncher service, Path root, String modId) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                ClassNode node = service.getClassNode(root.relativize(file).toString().replace(".class", ""));
                if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(
                        a -> a.desc.equals("Lnet/neoforged/fml/common/Mod;") && a.values.get(1).equals(modId))) {
                    return node.name.replace('/', '.');
                }
            }
        }
        throw new IllegalStateException("No @Mod class has the mod id " + modId + " of neoforge.mods.toml");
    }

    // The Mixin service: Mixin reads the untransformed bytes of targets and mixins from the class path.
    public String getName() { return "StubLauncher"; }
    public boolean isValid() { return true; }
    public IClassProvider getClassProvider() { return this; }
    public IClassBytecodeProvider getBytecodeProvider() { return this; }
    public ITransformerProvider getTransformerProvider() { return null; }
    public IClassTracker getClassTracker() { return null; }
    public IMixinAuditTrail getAuditTrail() { return null; }
    public Collection<String> getPlatformAgents() { return List.of(); }
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    public URL[] getClassPath() { return new URL[0]; }

    public InputStream getResourceAsStream(String name) { return getClass().getClassLoader().getResourceAsStream(name); }
    public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }

    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, getClass().getClassLoader());
    }

    public ClassNode getClassNode(String name) throws IOException { return getClassNode(name, true, 0); }
    public ClassNode getClassNode(String name, boolean runTransformers) throws IOException { return getClassNode(name, runTransformers, 0); }

    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    // The global property service.
    public IPropertyKey resolveKey(String name) { return new Key(name); }
    public void setProperty(IPropertyKey key, Object value) { properties.put(key, value); }
    public <T> T getProperty(IPropertyKey key) { return (T) properties.get(key); }
    public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) properties.getOrDefault(key, defaultValue); }

    public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(properties.getOrDefault(key, defaultValue), null); }

    private record Key(String name) implements IPropertyKey {
    }
}
