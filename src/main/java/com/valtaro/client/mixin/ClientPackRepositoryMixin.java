/*
 * On the client only, adds the source from GlobalResourcePackLoader.getAutoSelectedSource() to the
 * shadowed field_14227 set once each class_3283 constructor has finished.
 */
package com.valtaro.client.mixin;

import com.valtaro.client.GlobalResourcePackLoader;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3283;
import net.minecraft.class_3285;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_3283.class)
public abstract class ClientPackRepositoryMixin {

	@Shadow
	private Set<class_3285> field_14227;

	@Inject(method = "<init>", at = @At("TAIL"))
	private void valtaro$injectResourcePacks(class_3285[] sources, CallbackInfo ci) {
		// Copying into a LinkedHashSet keeps the existing sources in their order and places the
		// new one last; if that source is already present, the set stays unchanged.
		Set<class_3285> mutable = new LinkedHashSet<>(this.field_14227);
		mutable.add(GlobalResourcePackLoader.getAutoSelectedSource());
		field_14227 = mutable;
	}
}
