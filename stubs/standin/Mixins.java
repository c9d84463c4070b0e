/*
 * Unlike Mixin, only @Inject is handled, matched by target method name and the At value alone. A
 * handler never runs inside the target, and @Shadow methods, descriptors, ordinals and
 * cancellation are not supported.
 */
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stand-in for Mixin's weaving, for the stand-in game only: reads the mod's mixin configs, and the
 * stand-in target classes call {@link #inject} where Mixin would have woven each @Inject handler.
 * A handler runs on a concrete copy of its mixin class, with its @Shadow fields copied from the
 * target before the call and back after it.
 */
public final class Mixins {

    private record Handler(Class<?> target, String method, String at, Class<?> mixin, Method handler) {}

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();

    private Mixins() {}

    /** Registers the handlers of the mixins that {@code config} lists for every side and for {@code side}. */
    public static void apply(String config, String side) throws Exception {
        JsonObject json;
        try (InputStream in = resource(config)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        for (String key : List.of("mixins", side)) {
            if (!json.has(key)) continue;
            for (JsonElement name : json.getAsJsonArray(key)) {
                if (APPLIED.add(pkg + "." + name.getAsString())) register(pkg + "." + name.getAsString());
            }
        }
    }

    public static void inject(Object target, String method, String at, Object... args) {
        for (Handler h : HANDLERS) {
            if (!h.target.isInstance(target) || !h.method.equals(method) || !h.at.equals(at)) continue;
            try {
                Object mixin = h.mixin.getDeclaredConstructor().newInstance();
                List<Field[]> shadows = new ArrayList<>();
                for (Field field : h.mixin.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(Shadow.class)) continue;
                    Field real = h.target.getDeclaredField(field.getName());
                    field.setAccessible(true);
                    real.setAccessible(true);
                    field.set(mixin, real.get(target));
                    shadows.add(new Field[] {field, real});
                }
                Object[] call = Arrays.copyOf(args, args.length + 1);
                // The CallbackInfo is made non-cancellable, so a handler cannot stop the target
                // method.
                call[args.length] = new CallbackInfo(method, false);
                h.handler.invoke(mixin, call);
                // Shadow field writes reach the target only after the handler returns, so the
                // target does not see them during the call.
                for (Field[] pair : shadows) pair[1].set(target, pair[0].get(mixin));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin handler " + h.handler + " failed", e);
            }
        }
    }

    private static void register(String name) throws Exception {
        byte[] bytes;
        try (InputStream in = resource(name.replace('.', '/') + ".class")) {
            bytes = in.readAllBytes();
        }
        // @Mixin is kept in the class file only, and a mixin class is abstract: ASM reads the
        // target and writes a concrete copy of the class.
        String[] target = new String[1];
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String n, String sig, String sup, String[] itf) {
                super.visit(version, access & ~Opcodes.ACC_ABSTRACT, n, sig, sup, itf);
            }

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                AnnotationVisitor next = super.visitAnnotation(desc, visible);
                if (!desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return next;
                return new AnnotationVisitor(Opcodes.ASM9, next) {
                    @Override
                    public AnnotationVisitor visitArray(String n) {
                        return new AnnotationVisitor(Opcodes.ASM9, super.visitArray(n)) {
                            @Override
                            public void visit(String n2, Object value) {
                                // With several @Mixin targets, each value overwrites the last, so
                                // only the last one read is used.
                                if (value instanceof Type type) target[0] = type.getClassName();
                                super.visit(n2, value);
                            }
                        };
                    }
                };
            }
        }, 0);
        byte[] concrete = writer.toByteArray();
        Class<?> mixin = new ClassLoader(Mixins.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(name, concrete, 0, concrete.length);
            }
        }.define();
        Class<?> targetClass = Class.forName(target[0]);
        for (Method m : mixin.getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            if (inject == null) continue;
            m.setAccessible(true);
            for (String method : inject.method()) {
                for (At at : inject.at()) HANDLERS.add(new Handler(targetClass, method, at.value(), mixin, m));
            }
        }
    }

    static InputStream resource(String path) {
        return Mixins.class.getClassLoader().getResourceAsStream(path);
    }
}
