/*
 * On the server only, passes the consumer given to class_7678.method_14453 everything the
 * GlobalPackLoader datapack source supplies, after the original method has run.
 */
package com.valtaro.mixin;

import com.valtaro.GlobalPackLoader;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3288;
import net.minecraft.class_7678;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.SERVER)
@Mixin(class_7678.class)
public abstract class PackRepositoryMixin {

	/**
	 * RETURN fires just before each normal return, so this step is skipped if the method throws.
	 */
	@Inject(method = "method_14453", at = @At("RETURN"))
	private void valtaro$injectDatapacks(Consumer<class_3288> consumer, CallbackInfo ci) {
		GlobalPackLoader.getDatapackSource().method_14453(consumer);
	}
}
