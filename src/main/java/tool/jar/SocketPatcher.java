package tool.jar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Patcher thuần ASM.
 * Không sinh StackMapTable mới, chỉ chèn lệnh đẩy URL trước các call site.
 */
public class SocketPatcher {
    /**
     * Internal class name, used both for the raw byte search and to match CHECKCAST operands.
     */
    private static final String SOCKET_CLASS = "javax/microedition/io/SocketConnection";
    private final ConvertLogger logger;
    /**
     * Caps how many field-store hops one backward walk may nest.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Caps how many instructions a single backward walk examines before giving up.
     */
    private static final int MAX_STEPS = 128;

    public SocketPatcher(ConvertLogger logger) {
        this.logger = logger;
    }

    public PatchResult patchJar(File inputJar, File outputJar, String domain, int port) throws Exception {
        String url = "socket://" + domain + ":" + port;
        logger.log("Patch URL: " + url);
        PatchResult result = new PatchResult();

        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(inputJar));
             JarOutputStream jout = new JarOutputStream(new FileOutputStream(outputJar))) {
            jout.setLevel(Deflater.BEST_COMPRESSION);

            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                // Only .SF, .DSA and .RSA files under META-INF are skipped, so the altered classes
                // are not checked against old signatures. The manifest itself is copied.
                if (name.startsWith("META-INF/")
                        && (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA"))) continue;

                if (name.endsWith(".class")) {
                    byte[] data = readStream(zin);
                    // A null result means the class was left alone, and its original bytes are
                    // written.
                    byte[] patched = patchClass(data, url, result);
                    jout.putNextEntry(new ZipEntry(name));
                    jout.write(patched != null ? patched : data);
                    jout.closeEntry();
                } else {
                    // Non-class entries are streamed through in 8 KB chunks rather than held whole
                    // in memory.
                    jout.putNextEntry(new ZipEntry(name));
                    int read;
                    while ((read = zin.read(buffer)) > 0) jout.write(buffer, 0, read);
                    jout.closeEntry();
                }
            }
        }

        if (result.hasPatches()) {
            logger.log("  Patched " + result.patchCount + " call site trong "
                    + result.classNames.size() + " class: " + String.join(", ", result.classNames));
        } else {
            logger.log("  CẢNH BÁO: Không tìm thấy SocketConnection cast nào trong JAR!");
        }
        return result;
    }

    private byte[] patchClass(byte[] data, String url, PatchResult result) {
        // A cheap byte search means classes whose bytes lack the SocketConnection name are never
        // parsed.
        if (findBytes(data, SOCKET_CLASS.getBytes()) < 0) return null;

        ClassReader reader = new ClassReader(data);
        ClassNode node = new ClassNode();
        // Flags 0 keep label, line number and frame nodes in the tree, which is why
        // previousRealInsn must skip them.
        reader.accept(node, 0);

        int count = patchCallSites(node, url);
        // A class with no patched call returns null, so the caller keeps the original bytes rather
        // than re-serialised ones.
        if (count == 0) return null;
        result.classNames.add(node.name);
        result.patchCount += count;

        // Only max sizes are recomputed. Existing frames stay valid because POP then LDC leaves
        // the same stack depth and a String in the same place.
        SafeClassWriter writer = new SafeClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private int patchCallSites(ClassNode cn, String url) {
        int patched = 0;
        for (MethodNode mn : cn.methods) {
            if (mn.instructions == null || mn.instructions.size() == 0) continue;
            if (!hasSocketCast(mn)) continue;
            // Methods judged to be HTTP over a socket are left unpatched, even though they cast to
            // SocketConnection.
            if (looksLikeHttpOverSocket(mn)) continue;

            // LinkedHashSet patches a call reached from several casts only once, in discovery
            // order.
            Set<MethodInsnNode> callSites = new LinkedHashSet<>();
            for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn.getOpcode() == Opcodes.CHECKCAST && insn instanceof TypeInsnNode type
                        && SOCKET_CLASS.equals(type.desc)) {
                    collectCallSites(insn, cn, mn, callSites, new HashSet<>(), 0);
                }
            }

            for (MethodInsnNode call : callSites) {
                // POP removes the call's last String argument from the stack and LDC pushes the
                // URL in its place. For example, Connector.open(Ljava/lang/String;) ends up
                // receiving the fixed URL.
                if (!hasStringParamDesc(call.desc)) continue;
                InsnList push = new InsnList();
                push.add(new InsnNode(Opcodes.POP));
                push.add(new LdcInsnNode(url));
                mn.instructions.insertBefore(call, push);
                patched++;
            }
        }
        return patched;
    }

    private boolean hasSocketCast(MethodNode mn) {
        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.CHECKCAST && insn instanceof TypeInsnNode type
                    && SOCKET_CLASS.equals(type.desc)) return true;
        }
        return false;
    }

    /**
     * Returns true only when the method opens both an input and an output stream on a
     * SocketConnection or StreamConnection. It also needs either an HTTP-style string literal or,
     * failing that, an append on StringBuffer or StringBuilder together with a String return type.
     */
    private boolean looksLikeHttpOverSocket(MethodNode mn) {
        boolean input = false;
        boolean output = false;
        boolean protocolConcat = false;
        boolean httpLiteral = false;
        for (AbstractInsnNode insn : mn.instructions) {
            if (insn instanceof MethodInsnNode call) {
                if (SOCKET_CLASS.equals(call.owner) || "javax/microedition/io/StreamConnection".equals(call.owner)) {
                    input |= "openInputStream".equals(call.name);
                    output |= "openOutputStream".equals(call.name);
                }
                protocolConcat |= ("java/lang/StringBuffer".equals(call.owner)
                        || "java/lang/StringBuilder".equals(call.owner))
                        && "append".equals(call.name);
            }
            if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof String value) {
                httpLiteral |= value.contains("HTTP/1.")
                        || value.matches("(?s)^(GET|POST|HEAD|PUT|DELETE|OPTIONS|PATCH) .*?");
            }
        }
        // && binds tighter than ||, so string concatenation counts only when the method also
        // returns a String.
        return input && output
                && (httpLiteral || protocolConcat && mn.desc.endsWith(")Ljava/lang/String;"));
    }

    private void collectCallSites(AbstractInsnNode start, ClassNode cn, MethodNode mn,
                                  Set<MethodInsnNode> found, Set<String> fields, int depth) {
        if (depth > MAX_DEPTH) return;
        int steps = 0;
        // Walks backward over real instructions. A method call ends the walk and is recorded.
        // ALOAD jumps to the nearest earlier ASTORE of the same slot, while casts and DUPs are
        // passed over. A read of a field of this class restarts the walk from every store to that
        // field. Anything else ends the walk with no result.
        AbstractInsnNode cursor = previousRealInsn(start);
        while (cursor != null && steps++ < MAX_STEPS) {
            if (cursor instanceof MethodInsnNode call) {
                found.add(call);
                return;
            }
            if (cursor.getOpcode() == Opcodes.ALOAD && cursor instanceof VarInsnNode load) {
                // findStoreBefore scans text order rather than control flow, so after a branch it
                // picks whichever ASTORE of the slot appears nearest above.
                AbstractInsnNode store = findStoreBefore(cursor, load.var);
                if (store == null) return;
                // Continues from just before the ASTORE, where the stored value was produced.
                cursor = previousRealInsn(store);
                continue;
            }
            if (cursor.getOpcode() == Opcodes.CHECKCAST
                    || cursor.getOpcode() == Opcodes.DUP
                    || cursor.getOpcode() == Opcodes.DUP_X1
                    || cursor.getOpcode() == Opcodes.DUP_X2) {
                cursor = previousRealInsn(cursor);
                continue;
            }
            if ((cursor.getOpcode() == Opcodes.GETFIELD || cursor.getOpcode() == Opcodes.GETSTATIC)
                    && cursor instanceof FieldInsnNode field) {
                String key = field.owner + "." + field.name + ":" + field.desc;
                // The fields set is fresh for each cast, so every field is followed at most once
                // per cast, which prevents cycles. Fields owned by other classes are not followed.
                if (!fields.add(key) || !cn.name.equals(field.owner)) return;
                // GETFIELD pairs with PUTFIELD, and GETSTATIC with PUTSTATIC.
                int storeOp = cursor.getOpcode() == Opcodes.GETFIELD ? Opcodes.PUTFIELD : Opcodes.PUTSTATIC;
                for (MethodNode other : cn.methods) {
                    if (other.instructions == null) continue;
                    for (AbstractInsnNode instruction = other.instructions.getFirst();
                         instruction != null; instruction = instruction.getNext()) {
                        if (instruction instanceof FieldInsnNode store && store.getOpcode() == storeOp
                                && store.name.equals(field.name) && store.owner.equals(field.owner)
                                && store.desc.equals(field.desc)) {
                            // Starting from the store instruction means its previous real
                            // instruction is the value being stored.
                            collectCallSites(store, cn, other, found, fields, depth + 1);
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Returns null when no ASTORE of the slot precedes the load, as for a method parameter, which
     * ends the walk.
     */
    private AbstractInsnNode findStoreBefore(AbstractInsnNode load, int slot) {
        for (AbstractInsnNode cursor = load.getPrevious(); cursor != null; cursor = cursor.getPrevious()) {
            if (cursor.getOpcode() == Opcodes.ASTORE && cursor instanceof VarInsnNode store
                    && store.var == slot) return store;
        }
        return null;
    }

    private AbstractInsnNode previousRealInsn(AbstractInsnNode insn) {
        AbstractInsnNode cursor = insn.getPrevious();
        while (cursor != null && (cursor instanceof LabelNode
                || cursor instanceof LineNumberNode || cursor instanceof FrameNode)) {
            cursor = cursor.getPrevious();
        }
        return cursor;
    }

    private boolean hasStringParamDesc(String desc) {
        int pos = desc.lastIndexOf(')');
        // pos below 2 rejects descriptors too short to hold a String parameter, such as ()V. The
        // upper check requires a return type after ')'.
        if (pos < 2 || pos >= desc.length() - 1) return false;
        char ret = desc.charAt(pos + 1);
        // The call must return an object or an array.
        if (ret != 'L' && ret != '[') return false;
        // Only a String as the last parameter qualifies: (ILjava/lang/String;)Ljava/lang/Object;
        // passes, while (Ljava/lang/String;I)Ljava/lang/Object; does not.
        return desc.substring(0, pos).endsWith("Ljava/lang/String;");
    }

    /**
     * Plain left-to-right search that returns the first matching index, or -1 when there is no
     * match or the needle is empty or longer than the data.
     */
    private static int findBytes(byte[] data, byte[] needle) {
        if (needle.length == 0 || data.length < needle.length) return -1;
        for (int i = 0; i <= data.length - needle.length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    match = false;
                    break;
                }
            }
            if (match) return i;
        }
        return -1;
    }

    private byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    /**
     * patchCount totals inserted rewrites across the JAR. classNames holds each patched class's
     * internal name once.
     */
    public static class PatchResult {
        public final List<String> classNames = new ArrayList<>();
        public int patchCount;

        public boolean hasPatches() {
            return patchCount > 0;
        }
    }

    /** Luôn trả về java/lang/Object làm siêu lớp chung, không cần nạp class. */
    static class SafeClassWriter extends ClassWriter {
        SafeClassWriter(int flags) {
            super(flags);
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            return "java/lang/Object";
        }
    }
}
