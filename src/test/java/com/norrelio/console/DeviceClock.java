package com.norrelio.console;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.net.URL;
import java.time.Instant;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device stand-in: the device's wall clock, which AlarmManager.setTime sets. The host's clock
 * can not be set, so the device's clock runs at the host's pace from the time last set. The
 * app's classes read it where they read the wall clock (System.currentTimeMillis,
 * Calendar.getInstance, new Date()): Instrumentor points those reads here as the classes load.
 */
public final class DeviceClock {
	private static final String CLOCK = "com/norrelio/console/DeviceClock";

	private static volatile long sOffset;

	private DeviceClock() {
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis() + sOffset;
	}

	public static void setTime(long millis) {
		sOffset = millis - System.currentTimeMillis();
		System.out.println("Device: clock set to " + Instant.ofEpochMilli(millis));
	}

	public static Calendar getInstance() {
		return now(Calendar.getInstance());
	}

	public static Calendar getInstance(TimeZone zone) {
		return now(Calendar.getInstance(zone));
	}

	public static Calendar getInstance(Locale locale) {
		return now(Calendar.getInstance(locale));
	}

	public static Calendar getInstance(TimeZone zone, Locale locale) {
		return now(Calendar.getInstance(zone, locale));
	}

	private static Calendar now(Calendar calendar) {
		calendar.setTimeInMillis(currentTimeMillis());
		return calendar;
	}

	/**
	 * Loads the app's own classes (those of the build's main output) with their wall clock reads
	 * pointed at the device's clock, and leaves them otherwise as they are; other classes are
	 * instrumented as Robolectric does.
	 */
	public static class Instrumentor extends ClassInstrumentor {
		static final String APP_PACKAGE = "com.norrelio.";

		@Override
		public byte[] instrument(ClassDetails details, InstrumentationConfiguration config, ClassNodeProvider provider) {
			if (!details.getName().startsWith(APP_PACKAGE)) return super.instrument(details, config, provider);
			URL url = DeviceClock.class.getClassLoader().getResource(details.getName().replace('.', '/') + ".class");
			if (url == null || url.getPath().contains("/test-classes/")) return details.getClassBytes();
			ClassReader reader = new ClassReader(details.getClassBytes());
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
			reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
				@Override
				public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
					return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
						@Override
						public void visitMethodInsn(int opcode, String owner, String method, String methodDesc, boolean itf) {
							if (opcode == Opcodes.INVOKESTATIC && (owner.equals("java/lang/System") && method.equals("currentTimeMillis")
									|| owner.equals("java/util/Calendar") && method.equals("getInstance"))) {
								super.visitMethodInsn(opcode, CLOCK, method, methodDesc, false);
							} else if (opcode == Opcodes.INVOKESPECIAL && owner.equals("java/util/Date")
									&& method.equals("<init>") && methodDesc.equals("()V")) {
								super.visitMethodInsn(Opcodes.INVOKESTATIC, CLOCK, "currentTimeMillis", "()J", false);
								super.visitMethodInsn(opcode, owner, method, "(J)V", false);
							} else {
								super.visitMethodInsn(opcode, owner, method, methodDesc, itf);
							}
						}
					};
				}
			}, 0);
			return writer.toByteArray();
		}
	}
}
