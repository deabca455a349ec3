/*
 * Copies a JAR while rewriting the bytecode of its classes through an ASM reader, visitor and
 * writer chain. All file entries are first loaded into memory in input order. Then each .class
 * entry is passed through ClassRewriteVisitor, which wraps every method in MethodRewriteVisitor,
 * and the entries are written back out. Only method call instructions are changed; every other
 * instruction is copied through as read.
 */
package tool.jar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Đọc class, thêm encoding theo microedition.encoding,
 * thay Class.getResourceAsStream bằng ContextHolder và đổi setListener sang bản compat.
 */
public class JarEncodingRewriter {
    /**
     * ASM API level shared by both visitors; it must match the ASM library on the classpath.
     */
    private static final int API_VERSION = Opcodes.ASM9;

    public static void rewriteJar(File input, File output) throws IOException {
        // LinkedHashMap keeps the input order. If an entry name repeats, the later bytes replace
        // the earlier ones but stay at the first position.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(input)))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Directory entries are dropped, so the output holds only file entries.
                if (!e.isDirectory()) {
                    entries.put(e.getName(), readStream(zin));
                }
            }
        }
        try (ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
            for (Map.Entry<String, byte[]> en : entries.entrySet()) {
                String name = en.getKey();
                byte[] data = en.getValue();
                if (name.endsWith(".class")) {
                    // Any exception from rewriting, including the name mismatch check, leaves the
                    // original class bytes in place.
                    try {
                        // Stripping the 6 characters of ".class" gives the expected internal name,
                        // so "a/B.class" becomes "a/B".
                        data = rewriteClass(data, name.substring(0, name.length() - 6));
                    } catch (Exception ignored) {
                    }
                }
                // Each entry is created fresh with only its name, so entry metadata from the input
                // is not carried over.
                zout.putNextEntry(new ZipEntry(name));
                zout.write(data);
                zout.closeEntry();
            }
        }
    }

    private static byte[] rewriteClass(byte[] data, String internal) {
        ClassReader reader = new ClassReader(data);
        // COMPUTE_MAXS recomputes max stack and locals, since each rewrite pushes up to two extra
        // values. Existing stack map frames are copied as read, which works because every inserted
        // value is consumed by the call that follows it.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        ClassVisitor visitor = new ClassRewriteVisitor(writer);
        // A class whose own name differs from its entry path is rejected here, and the caller then
        // copies it unchanged.
        if (!reader.getClassName().equals(internal)) {
            throw new IllegalArgumentException("Class name mismatch: " + reader.getClassName() + " vs " + internal);
        }
        // SKIP_DEBUG leaves line numbers, local variable names and source file data out of every
        // rewritten class.
        reader.accept(visitor, ClassReader.SKIP_DEBUG);
        return writer.toByteArray();
    }

    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static class ClassRewriteVisitor extends ClassVisitor {
        ClassRewriteVisitor(ClassVisitor cv) {
            super(API_VERSION, cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // Every method's instructions pass through MethodRewriteVisitor on their way to the
            // writer.
            return mv == null ? null : new MethodRewriteVisitor(mv);
        }
    }

    private static class MethodRewriteVisitor extends MethodVisitor {
        MethodRewriteVisitor(MethodVisitor mv) {
            super(API_VERSION, mv);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // A matching call is emitted with its new descriptor and returns early. Every other
            // call falls through to the unchanged emit at the end.
            switch (owner) {
                case "java/lang/Class":
                    if (name.equals("getResourceAsStream")) {
                        // The receiver Class and the String name already on the stack become the
                        // two arguments of the static call, so no stack shuffling is needed.
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "javax/microedition/util/ContextHolder", name, "(Ljava/lang/Class;Ljava/lang/String;)Ljava/io/InputStream;", itf);
                        return;
                    }
                    break;
                case "java/lang/String":
                    // Matches byte-array String constructors that do not already end with a String
                    // charset parameter, such as ([B)V or ([BII)V. A charset argument is then
                    // added as the last parameter.
                    if (name.equals("<init>") && desc.startsWith("([B") && !desc.endsWith("Ljava/lang/String;)V")) {
                        pushEncodingProperty();
                        // Inserting before the final two characters ")V" turns ([BII)V into
                        // ([BIILjava/lang/String;)V. The 18 is the length of the inserted text.
                        String newDesc = new StringBuilder(desc.length() + 18).append(desc).insert(desc.length() - 2, "Ljava/lang/String;").toString();
                        mv.visitMethodInsn(opcode, owner, name, newDesc, itf);
                        return;
                    }
                    if (name.equals("getBytes") && desc.equals("()[B")) {
                        pushEncodingProperty();
                        mv.visitMethodInsn(opcode, owner, name, "(Ljava/lang/String;)[B", itf);
                        return;
                    }
                    break;
                case "java/io/InputStreamReader":
                    if (name.equals("<init>") && desc.equals("(Ljava/io/InputStream;)V")) {
                        pushEncodingProperty();
                        mv.visitMethodInsn(opcode, owner, name, "(Ljava/io/InputStream;Ljava/lang/String;)V", itf);
                        return;
                    }
                    break;
                case "java/io/OutputStreamWriter":
                    if (name.equals("<init>") && desc.equals("(Ljava/io/OutputStream;)V")) {
                        pushEncodingProperty();
                        mv.visitMethodInsn(opcode, owner, name, "(Ljava/io/OutputStream;Ljava/lang/String;)V", itf);
                        return;
                    }
                    break;
                case "java/io/ByteArrayOutputStream":
                    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
                        pushEncodingProperty();
                        mv.visitMethodInsn(opcode, owner, name, "(Ljava/lang/String;)Ljava/lang/String;", itf);
                        return;
                    }
                    break;
                case "java/io/PrintStream":
                    if (name.equals("<init>") && desc.equals("(Ljava/io/OutputStream;)V")) {
                        // PrintStream has no (OutputStream, String) constructor, so a false
                        // autoflush flag is pushed before the charset to match (OutputStream,
                        // boolean, String).
                        mv.visitInsn(Opcodes.ICONST_0); // autoflush=false
                        pushEncodingProperty();
                        mv.visitMethodInsn(opcode, owner, name, "(Ljava/io/OutputStream;ZLjava/lang/String;)V", itf);
                        return;
                    }
                    break;
                case "com/siemens/mp/io/Connection":
                    // Only static calls are renamed; the owner and descriptor stay as they were.
                    if (opcode == Opcodes.INVOKESTATIC && name.equals("setListener")) name = "setListenerCompat";
                    break;
            }
            mv.visitMethodInsn(opcode, owner, name, desc, itf);
        }

        /**
         * Leaves the result of System.getProperty("microedition.encoding") on the stack. It is
         * looked up at run time on every rewritten call.
         */
        private void pushEncodingProperty() {
            mv.visitLdcInsn("microedition.encoding");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "getProperty", "(Ljava/lang/String;)Ljava/lang/String;", false);
        }
    }
}
