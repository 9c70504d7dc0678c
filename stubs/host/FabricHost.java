// Stand-in for Fabric Loader running Minecraft: boots the real Mixin with this mod's configs and spawns Withers.
package host;

import com.google.gson.*;

import java.io.*;
import java.util.*;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

public class FabricHost extends MixinServiceAbstract implements IClassBytecodeProvider, IGlobalPropertyService {
	private static final String WITHER = "net.minecraft.class_1528";

	private static final IMixinTransformer TRANSFORMER = boot();

	private record Key(String name) implements IPropertyKey {}

	private final Map<IPropertyKey, Object> properties = new HashMap<>();

	/** Spawns a Wither per argument from a freshly transformed class and prints its isReworked flag. */
	public static void main(String[] args) throws Exception {
		byte[] raw = FabricHost.class.getResourceAsStream("/net/minecraft/class_1528.class").readAllBytes();
		byte[] bytes = TRANSFORMER.transformClassBytes(WITHER, WITHER, raw);
		Class<?> wither = new ClassLoader(FabricHost.class.getClassLoader()) {
			Class<?> wither = defineClass(WITHER, bytes, 0, bytes.length);
		}.wither;
		for (String arg : args) {
			System.out.println(arg + ": isReworked=" + wither.getField("isReworked").get(wither.getConstructor().newInstance()));
		}
	}

	private static IMixinTransformer boot() {
		MixinBootstrap.init();
		JsonElement mod = new JsonParser().parse(new InputStreamReader(FabricHost.class.getResourceAsStream("/fabric.mod.json")));
		for (JsonElement config : mod.getAsJsonObject().getAsJsonArray("mixins")) {
			Mixins.addConfiguration(config.getAsString());
		}
		return ((FabricHost) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
	}

	public String getName() { return "FabricHost"; }
	public boolean isValid() { return true; }
	public Phase getInitialPhase() { return Phase.DEFAULT; }
	public IClassProvider getClassProvider() { return null; }
	public IClassBytecodeProvider getBytecodeProvider() { return this; }
	public ITransformerProvider getTransformerProvider() { return null; }
	public IClassTracker getClassTracker() { return null; }
	public IMixinAuditTrail getAuditTrail() { return null; }
	public Collection<String> getPlatformAgents() { return List.of(); }
	public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
	public InputStream getResourceAsStream(String name) { return FabricHost.class.getResourceAsStream("/" + name); }
	public ClassNode getClassNode(String name) throws IOException { return getClassNode(name, true, 0); }
	public ClassNode getClassNode(String name, boolean runTransformers) throws IOException { return getClassNode(name, runTransformers, 0); }
	/**
	 * The bytes are always read unchanged from the classpath and runTransformers is ignored here,
	 * whereas Fabric's Knot service passes that flag on when it fetches class bytes.
	 */
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws IOException {
		ClassNode node = new ClassNode();
		new ClassReader(getResourceAsStream(name.replace('.', '/') + ".class")).accept(node, readerFlags);
		return node;
	}

	public IPropertyKey resolveKey(String name) { return new Key(name); }
	public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
	public void setProperty(IPropertyKey key, Object value) { properties.put(key, value); }
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) properties.getOrDefault(key, defaultValue); }
	public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(properties.getOrDefault(key, defaultValue), null); }
}
