/*
 * After each instance of the mixed-in class is constructed, reads the wither_rework config value
 * through MobAITweaks and, only when it is Boolean false, sets the instance's boolean isReworked
 * field to false by reflection. The field is looked up once per run and cached in a volatile
 * static, or a failure flag is set so later constructions skip the search. Any one warning is
 * logged at most once, and so is the success message.
 */
package pota.maitwitherfix.mixin;

import com.notunanancyowen.mait.MobAITweaks;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1528;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears MAIT's Wither rework flag on new Withers when config turns the rework off.
 */
@Mixin(value = class_1528.class, priority = 500)
public abstract class WitherEntityCompatMixin {
	@Unique
	private static final Logger pota$LOGGER = LoggerFactory.getLogger("PotA MAIT Wither Fix");

	@Unique
	private static final AtomicBoolean pota$WARNED = new AtomicBoolean();

	@Unique
	private static final AtomicBoolean pota$LOGGED_APPLIED = new AtomicBoolean();

	@Unique
	private static volatile Field pota$maitReworkedField;

	@Unique
	private static volatile boolean pota$fieldLookupFailed;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void pota$correctMaitWitherState(CallbackInfo ci) {
		Boolean witherRework = pota$getMaitWitherRework();
		// Null (config unreadable or not a Boolean) and true both leave the instance untouched;
		// only an explicit false goes on.
		if (!Boolean.FALSE.equals(witherRework)) {
			return;
		}

		try {
			Field reworkedField = pota$getMaitReworkedField();
			if (reworkedField == null) {
				return;
			}

			reworkedField.setBoolean(this, false);
			// compareAndSet lets the info line appear once even when many instances are built
			// concurrently.
			if (pota$LOGGED_APPLIED.compareAndSet(false, true)) {
				pota$LOGGER.info("Corrected fresh Wither state because Mob AI Tweaks wither_rework=false.");
			}
		} catch (ReflectiveOperationException | RuntimeException exception) {
			pota$warnOnce("Could not correct Mob AI Tweaks Wither state", exception);
		}
	}

	@Unique
	private static Boolean pota$getMaitWitherRework() {
		try {
			Object value = MobAITweaks.getModConfigValue("wither_rework");
			// Any non-Boolean value yields null, so a string such as "false" does not turn the
			// rework off.
			return value instanceof Boolean ? (Boolean) value : null;
		} catch (RuntimeException exception) {
			pota$warnOnce("Could not read Mob AI Tweaks wither_rework config; leaving Wither untouched", exception);
			return null;
		}
	}

	@Unique
	private Field pota$getMaitReworkedField() {
		// The volatile read skips the lock once a field is cached; the re-check inside the lock
		// stops two threads from both searching.
		Field cachedField = pota$maitReworkedField;
		if (cachedField != null) {
			return cachedField;
		}

		if (pota$fieldLookupFailed) {
			return null;
		}

		synchronized (class_1528.class) {
			cachedField = pota$maitReworkedField;
			if (cachedField != null) {
				return cachedField;
			}

			if (pota$fieldLookupFailed) {
				return null;
			}

			// Walks from the runtime class up through its superclasses, so the nearest declaration
			// of isReworked is used.
			for (Class<?> type = this.getClass(); type != null; type = type.getSuperclass()) {
				try {
					Field candidate = type.getDeclaredField("isReworked");
					// A field with this name but another type ends the search for good, without
					// trying further ancestors.
					if (candidate.getType() != boolean.class) {
						pota$fieldLookupFailed = true;
						pota$warnOnce("Mob AI Tweaks isReworked field is not boolean; leaving Wither untouched", null);
						return null;
					}

					candidate.setAccessible(true);
					pota$maitReworkedField = candidate;
					return candidate;
				} catch (NoSuchFieldException ignored) {
				}
			}

			pota$fieldLookupFailed = true;
			pota$warnOnce("Mob AI Tweaks isReworked field was not found; leaving Wither untouched", null);
			return null;
		}
	}

	@Unique
	private static void pota$warnOnce(String message, Throwable throwable) {
		// One flag is shared by every warning, so only the first problem of any kind is logged.
		if (!pota$WARNED.compareAndSet(false, true)) {
			return;
		}

		if (throwable == null) {
			pota$LOGGER.warn("{}.", message);
		} else {
			pota$LOGGER.warn(
				"{}: {}: {}",
				message,
				throwable.getClass().getSimpleName(),
				throwable.getMessage()
			);
		}
	}
}
