/*
 * Camera stand-in: a plain stand-in for the Wi-Fi camera, written for this project from the app's own
 * threads (com.evmetia.receive.EvmeTia*Thread), so the app can be run and tested on this machine. A
 * device is not rebuilt here: it keeps a password, a name, a battery level and a firmware version,
 * streams JPEG frames and PCM sound, and answers the app's commands. Java 17, no libraries.
 *
 * Run it with start.sh beside it (its own network namespace, address 10.213.7.2), or directly:
 *   java stubs/camera/CameraStandIn.java [--password P] [--name N] [--battery 0-103] [--firmware F]
 *        [--frames DIR_OF_JPG] [--pcm RAW_PCM_8000HZ_16BIT_MONO]
 * Without --frames it draws numbered 320x240 frames; without --pcm it plays a 440 Hz tone.
 * It prints one line per event and flushes. Ctrl-C or kill ends it.
 *
 * Every packet has 8 header bytes and is keyed: its first 12 bytes XORed with the key made from the
 * password (8 bytes padded with spaces; key[8..11] = p0+p4, p1+p5, p2+p6, p3+p7; key[6] = sum of p0..p7).
 * App to camera: 0x00,0x0F,index,0,length,0,0x40,command. Camera to app: 0x0F,0x00,index,0,length,0,0x40,command.
 * Lengths are the datagram's; where they pass 255 the 6th byte holds the high byte.
 *   50025 heartbeat 0x30: bytes 9,10 = 0x55,0xAA; 11-12 the app's video port, 13-14 its sound port (low first).
 *         While heartbeats that decode come (within 2 s), frames go to the video port (0x31, ~10 a second)
 *         and sound to the sound port (0x32, real-time rate), at the heartbeat's source address.
 *         A frame: 0x0F,0x00,frame index,0,length (2),0x40,0x31, offset in the JPEG (4), JPEG length (4), piece.
 *   50035 TWC 0x33: data 0x02,field,...; replies 0x02,field,payload length,payload,0,0:
 *         0x02 firmware, 0x03 battery, 0x05 name; 0x04 sets the name (0x02,0x04,n,name) and is acknowledged.
 *   50036 snapshot/preview command 0x34: logged.
 *   50037 password check 0x37 (data 0x55,0xAA,0x55,0xAA, keyed with the typed password): answered
 *         keyed with the camera's own key, 0x38 with 1 when it decoded under that key, else 0.
 *   50038 talk 0x39: PCM from the phone's microphone; counted.
 *   50047 password change 0x35 (data: the new password, 8 bytes, space-padded, keyed with the old one):
 *         answered 0x36 with 1 (then re-keyed) or 0 when the new one is not 4-8 letters/digits; a change
 *         that does not decode gets no answer.
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class CameraStandIn {
    static final int HEARTBEAT_PORT = 50025, TWC_PORT = 50035, SNAPSHOT_PORT = 50036, CHECK_PORT = 50037,
            TALK_PORT = 50038, PASSWORD_PORT = 50047;
    static final int PIECE = 1400, SAMPLE_RATE = 8000, SOUND_CHUNK_MS = 50, HEARTBEAT_TIMEOUT_MS = 2000;

    static volatile String password = "security";
    static volatile byte[] key = keyOf(password);
    static volatile String name = "Liv Cam";
    static volatile int battery = 100;
    static volatile String firmware = "1.0.0";
    static List<byte[]> frameFiles;
    static byte[] pcm;

    static volatile InetAddress app;
    static volatile int videoPort, soundPort;
    static volatile long lastHeartbeat;
    static volatile boolean linked;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String frames = null, pcmFile = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--password": password = v; key = keyOf(v); break;
                case "--name": name = v; break;
                case "--battery": battery = Integer.parseInt(v); break;
                case "--firmware": firmware = v; break;
                case "--frames": frames = v; break;
                case "--pcm": pcmFile = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (frames != null) {
            frameFiles = new ArrayList<>();
            File[] files = new File(frames).listFiles((d, n) -> n.toLowerCase().endsWith(".jpg"));
            Arrays.sort(files);
            for (File f : files) {
                frameFiles.add(Files.readAllBytes(f.toPath()));
            }
        }
        pcm = pcmFile != null ? Files.readAllBytes(new File(pcmFile).toPath()) : tone();

        serve(HEARTBEAT_PORT, CameraStandIn::heartbeat);
        serve(TWC_PORT, CameraStandIn::twc);
        serve(SNAPSHOT_PORT, CameraStandIn::snapshot);
        serve(CHECK_PORT, CameraStandIn::passwordCheck);
        serve(TALK_PORT, CameraStandIn::talk);
        serve(PASSWORD_PORT, CameraStandIn::passwordChange);
        start(CameraStandIn::streamFrames);
        start(CameraStandIn::streamSound);
        log("ready password=" + password + " name=" + name + " battery=" + battery + " firmware=" + firmware
                + " frames=" + (frameFiles != null ? frameFiles.size() + " files" : "drawn"));
    }

    // ---- keying (the app's Encrypt arithmetic) ----

    static byte[] keyOf(String pw) {
        byte[] p = pw.getBytes(StandardCharsets.ISO_8859_1);
        byte[] k = new byte[12];
        Arrays.fill(k, 0, 8, (byte) ' ');
        System.arraycopy(p, 0, k, 0, Math.min(p.length, 12));
        k[8] = (byte) (k[0] + k[4]);
        k[9] = (byte) (k[1] + k[5]);
        k[10] = (byte) (k[2] + k[6]);
        k[11] = (byte) (k[3] + k[7]);
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += k[i];
        }
        k[6] = (byte) sum;
        return k;
    }

    /** A copy of the first len bytes with the first 12 XORed with k (keying and unkeying alike). */
    static byte[] xor(byte[] buf, int len, byte[] k) {
        byte[] out = Arrays.copyOf(buf, len);
        for (int i = 0; i < Math.min(len, 12); i++) {
            out[i] ^= k[i];
        }
        return out;
    }

    /** True when d is an app-to-camera packet of this command with its own length. */
    static boolean header(byte[] d, int command) {
        return d.length >= 8 && d[0] == 0 && d[1] == 0x0F && d[3] == 0 && d[6] == 0x40 && d[7] == command
                && ((d[4] & 0xFF) | (d[5] & 0xFF) << 8) == d.length;
    }

    /** A camera-to-app packet: header then data, keyed with k. */
    static byte[] reply(int index, int command, byte[] data, byte[] k) {
        byte[] p = new byte[8 + data.length];
        p[0] = 0x0F;
        p[2] = (byte) index;
        p[4] = (byte) p.length;
        p[5] = (byte) (p.length >> 8);
        p[6] = 0x40;
        p[7] = (byte) command;
        System.arraycopy(data, 0, p, 8, data.length);
        return xor(p, p.length, k);
    }

    // ---- ports ----

    interface Handler {
        void handle(DatagramSocket socket, DatagramPacket packet, byte[] raw) throws IOException;
    }

    static void serve(int port, Handler handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(port);
        start(() -> {
            byte[] buf = new byte[65536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                    handler.handle(socket, packet, Arrays.copyOf(buf, packet.getLength()));
                } catch (IOException e) {
                    log("error port " + port + " " + e);
                }
            }
        });
    }

    static void start(Runnable r) {
        new Thread(r).start();
    }

    static boolean badHeartbeatLogged;

    static void heartbeat(DatagramSocket s, DatagramPacket p, byte[] raw) {
        byte[] d = xor(raw, raw.length, key);
        if (!header(d, 0x30) || d.length < 15 || d[9] != 0x55 || d[10] != (byte) 0xAA) {
            if (!badHeartbeatLogged) {
                log("heartbeat undecodable from " + p.getAddress().getHostAddress());
                badHeartbeatLogged = true;
            }
            return;
        }
        badHeartbeatLogged = false;
        int video = (d[11] & 0xFF) | (d[12] & 0xFF) << 8;
        int sound = (d[13] & 0xFF) | (d[14] & 0xFF) << 8;
        boolean changed = video != videoPort || sound != soundPort || !p.getAddress().equals(app);
        app = p.getAddress();
        videoPort = video;
        soundPort = sound;
        lastHeartbeat = System.currentTimeMillis();
        if (!linked) {
            linked = true;
            log("heartbeat seen from " + app.getHostAddress() + " video=" + video + " sound=" + sound);
        } else if (changed) {
            log("heartbeat ports video=" + video + " sound=" + sound);
        }
    }

    static boolean alive() {
        if (linked && System.currentTimeMillis() - lastHeartbeat > HEARTBEAT_TIMEOUT_MS) {
            linked = false;
            log("heartbeat lost");
        }
        return linked;
    }

    static void twc(DatagramSocket s, DatagramPacket p, byte[] raw) throws IOException {
        byte[] k = key;
        byte[] d = xor(raw, raw.length, k);
        if (!header(d, 0x33)) {
            log("twc undecodable");
            return;
        }
        byte[] data = Arrays.copyOfRange(d, 8, d.length);
        log("twc query " + hex(data));
        if (data.length < 2 || data[0] != 0x02) {
            return;
        }
        byte[] payload;
        switch (data[1]) {
            case 0x02: payload = firmware.getBytes(StandardCharsets.ISO_8859_1); break;
            case 0x03: payload = new byte[] {(byte) battery}; break;
            case 0x04: {
                int n = data.length >= 3 ? Math.min(data[2] & 0xFF, data.length - 3) : 0;
                name = new String(data, 3, n, StandardCharsets.ISO_8859_1);
                log("name set " + name);
                payload = new byte[] {1};
                break;
            }
            case 0x05: payload = name.getBytes(StandardCharsets.ISO_8859_1); break;
            default: return;
        }
        byte[] out = new byte[3 + payload.length + 2];
        out[0] = 0x02;
        out[1] = data[1];
        out[2] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 3, payload.length);
        byte[] r = reply(d[2], 0x33, out, k);
        s.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
    }

    static int lastSnapshotMode = -1;

    static void snapshot(DatagramSocket s, DatagramPacket p, byte[] raw) {
        byte[] d = xor(raw, raw.length, key);
        // The app's snapshot packets are 13 bytes long but say 12: their length is not checked.
        boolean decoded = d.length > 12 && d[0] == 0 && d[1] == 0x0F && d[6] == 0x40 && d[7] == 0x34;
        int mode = decoded ? d[12] : -2;
        if (mode != lastSnapshotMode) {
            lastSnapshotMode = mode;
            log(mode == -2 ? "snapshot command undecodable" : "snapshot command " + (mode == 1 ? "snapshot" : "preview"));
        }
    }

    static void passwordCheck(DatagramSocket s, DatagramPacket p, byte[] raw) throws IOException {
        byte[] k = key;
        byte[] d = xor(raw, raw.length, k);
        boolean right = header(d, 0x37) && d.length >= 12 && d[8] == 0x55 && d[9] == (byte) 0xAA
                && d[10] == 0x55 && d[11] == (byte) 0xAA;
        log("password check " + (right ? "right" : "wrong"));
        byte[] r = reply(0, 0x38, new byte[] {(byte) (right ? 1 : 0), 0}, k);
        s.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
    }

    static void passwordChange(DatagramSocket s, DatagramPacket p, byte[] raw) throws IOException {
        byte[] k = key;
        byte[] d = xor(raw, raw.length, k);
        if (!header(d, 0x35) || d.length < 16) {
            log("password change undecodable, no answer");
            return;
        }
        String wanted = new String(d, 8, 8, StandardCharsets.ISO_8859_1).replaceAll("[ \\x00]+$", "");
        boolean ok = wanted.matches("[a-zA-Z0-9]{4,8}");
        byte[] r = reply(0, 0x36, new byte[] {(byte) (ok ? 1 : 0), 0}, k);
        s.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
        if (ok) {
            password = wanted;
            key = keyOf(wanted);
            log("password changed to " + wanted);
        } else {
            log("password change refused " + wanted);
        }
    }

    static long talkBytes, talkLogged;
    static boolean badTalkLogged;

    static void talk(DatagramSocket s, DatagramPacket p, byte[] raw) {
        byte[] d = xor(raw, raw.length, key);
        if (!header(d, 0x39)) {
            if (!badTalkLogged) {
                log("talk undecodable");
                badTalkLogged = true;
            }
            return;
        }
        talkBytes += d.length - 8;
        long now = System.currentTimeMillis();
        if (now - talkLogged >= 1000) {
            talkLogged = now;
            log("talk bytes " + talkBytes);
        }
    }

    // ---- streams ----

    static void streamFrames() {
        boolean streaming = false;
        int n = 0;
        try (DatagramSocket out = new DatagramSocket()) {
            while (true) {
                long next = System.currentTimeMillis() + 100;
                if (alive()) {
                    if (!streaming) {
                        streaming = true;
                        log("streaming started to " + app.getHostAddress() + " video=" + videoPort + " sound=" + soundPort);
                    }
                    byte[] jpeg = frameFiles != null && !frameFiles.isEmpty() ? frameFiles.get(n % frameFiles.size()) : drawFrame(n);
                    sendFrame(out, n, jpeg);
                    n++;
                } else if (streaming) {
                    streaming = false;
                    log("streaming stopped");
                }
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            }
        } catch (Exception e) {
            log("error frames " + e);
        }
    }

    static void sendFrame(DatagramSocket out, int n, byte[] jpeg) throws IOException {
        byte[] k = key;
        for (int off = 0; off < jpeg.length; off += PIECE) {
            int len = Math.min(PIECE, jpeg.length - off);
            byte[] data = new byte[8 + len];
            for (int i = 0; i < 4; i++) {
                data[i] = (byte) (off >> (8 * i));
                data[4 + i] = (byte) (jpeg.length >> (8 * i));
            }
            System.arraycopy(jpeg, off, data, 8, len);
            byte[] r = reply(n, 0x31, data, k);
            out.send(new DatagramPacket(r, r.length, app, videoPort));
        }
    }

    static byte[] drawFrame(int n) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((n % 30) / 30f, 0.6f, 0.5f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 120));
        String text = String.valueOf(n);
        g.drawString(text, (320 - g.getFontMetrics().stringWidth(text)) / 2, 165);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return bytes.toByteArray();
    }

    static void streamSound() {
        int chunk = SAMPLE_RATE * 2 * SOUND_CHUNK_MS / 1000;
        int pos = 0, index = 0;
        long next = System.currentTimeMillis();
        try (DatagramSocket out = new DatagramSocket()) {
            while (true) {
                next += SOUND_CHUNK_MS;
                if (linked && pcm.length >= chunk) {
                    byte[] data = new byte[chunk];
                    for (int i = 0; i < chunk; i++) {
                        data[i] = pcm[(pos + i) % pcm.length];
                    }
                    pos = (pos + chunk) % pcm.length;
                    byte[] r = reply(index++, 0x32, data, key);
                    out.send(new DatagramPacket(r, r.length, app, soundPort));
                }
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            }
        } catch (Exception e) {
            log("error sound " + e);
        }
    }

    /** One second of a 440 Hz tone, PCM 16-bit little-endian mono at 8000 Hz. */
    static byte[] tone() {
        byte[] b = new byte[SAMPLE_RATE * 2];
        for (int i = 0; i < SAMPLE_RATE; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
