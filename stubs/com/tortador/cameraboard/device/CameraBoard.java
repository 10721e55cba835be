/*
 * Stand-in for the drone's camera board (a device), on the loopback address 127.0.0.1 only:
 * - TCP command server on TcpService.PORT: one JSON object per line, {"cmd": <ImageTransferCmd
 *   ordinal>, "param": {...}}, answered with {"cmd": same, "result": 0 or 1, ...}. It keeps the
 *   camera settings, Wi-Fi channel, preview resolution, bit rate and record state; out-of-range
 *   values are refused (result 1) and leave the state as it was.
 * - UDP on 9696 (UdpControlClient's port): keeps the last valid 11-byte control packet and
 *   answers every datagram with a 13-byte status packet (battery level, remote keys).
 * - Video on 8554 (TCP, read by the PreviewJNI stand-in): int width, int height, then records
 *   (byte type, int length, payload): 1 SPS, 2 PPS, then 3 frame, a small JPEG test picture with a
 *   frame counter, every 40 ms until the client closes.
 */
package com.tortador.cameraboard.device;

import com.tortador.cameraboard.model.ImageTransferCmd;
import com.tortador.cameraboard.net.TcpService;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class CameraBoard {
    public static final int UDP_PORT = 9696;
    public static final int VIDEO_PORT = 8554;
    /** What the sync reply reports as the board's network and firmware. */
    public static final String WIFI_NAME = "DRONE-CAM-1A2B";
    public static final String WIFI_PASSWORD = "12345678";
    public static final String VERSION = "2.1.0";

    private static final int OK = 0;
    private static final int REFUSED = 1;
    private static final int FRAME_INTERVAL_MS = 40;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** A stand-in picture parameter set: NAL header and one byte. */
    private static final byte[] PPS = {0x68, (byte) 0xce};

    private final List<Closeable> openSockets = new ArrayList<>();
    private final List<Thread> serverThreads = new ArrayList<>();
    private volatile boolean running;

    // Camera settings, channel, stream and record state; a factory reset brings back these defaults.
    private int brightness, contrast, exposure, whiteBalance;
    private int wifiChannel;
    private int previewWidth, previewHeight;
    private int bitRate;
    private boolean recording;
    private int captures;

    // Drone status sent in every UDP answer, and the last valid control packet.
    private int batteryLevel = 3;
    private int keys;
    private byte[] lastControlPacket;

    public CameraBoard() {
        restoreDefaults();
    }

    private void restoreDefaults() {
        brightness = 0;
        contrast = 0;
        exposure = 0;
        whiteBalance = 0;
        wifiChannel = 1;
        previewWidth = 1280;
        previewHeight = 720;
        bitRate = 1;
        recording = false;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        final ServerSocket cmdServer = new ServerSocket();
        final ServerSocket videoServer = new ServerSocket();
        final DatagramSocket udp = new DatagramSocket(null);
        open(cmdServer);
        open(videoServer);
        open(udp);
        cmdServer.setReuseAddress(true);
        videoServer.setReuseAddress(true);
        udp.setReuseAddress(true);
        cmdServer.bind(new InetSocketAddress(loopback, TcpService.PORT));
        videoServer.bind(new InetSocketAddress(loopback, VIDEO_PORT));
        udp.bind(new InetSocketAddress(loopback, UDP_PORT));
        running = true;

        serverThreads.add(acceptLoop("board-cmd", cmdServer, false));
        serverThreads.add(acceptLoop("board-video", videoServer, true));
        serverThreads.add(thread("board-udp", new Runnable() {
            @Override
            public void run() {
                serveUdp(udp);
            }
        }));
    }

    /**
     * Accepts clients until the board stops, serving each on its own thread: the video stream or
     * the command link.
     */
    private Thread acceptLoop(final String name, final ServerSocket server, final boolean video) {
        return thread(name, new Runnable() {
            @Override
            public void run() {
                while (running) {
                    final Socket client = accept(server);
                    if (client != null) {
                        thread(name + "-client", new Runnable() {
                            @Override
                            public void run() {
                                if (video) {
                                    streamVideo(client);
                                } else {
                                    serveCommands(client);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Closes every socket and waits for the server threads to leave accept and receive (only then
     * are the ports free), so a new board can start on the same ports right away.
     */
    public void stop() {
        running = false;
        synchronized (openSockets) {
            for (Closeable c : openSockets) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
            openSockets.clear();
        }
        for (Thread t : serverThreads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        serverThreads.clear();
    }

    // ---------------------------------------------------------------- commands

    private void serveCommands(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF8));
            OutputStream out = client.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String reply = handle(line);
                if (reply != null) {
                    out.write((reply + "\n").getBytes(UTF8));
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // link closed by either side
        } finally {
            close(client);
        }
    }

    /**
     * Applies one request and returns the reply line, or null for a line that is no request.
     */
    synchronized String handle(String line) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(line);
            int cmd = request.getInt("cmd");
            JSONObject param = request.optJSONObject("param");
            if (param == null) {
                param = new JSONObject();
            }
            reply.put("cmd", cmd);
            int result = REFUSED;
            ImageTransferCmd[] cmds = ImageTransferCmd.values();
            if (cmd >= 0 && cmd < cmds.length) {
                result = apply(cmds[cmd], param, reply);
            }
            reply.put("result", result);
        } catch (JSONException e) {
            return null;
        }
        return reply.toString();
    }

    private int apply(ImageTransferCmd cmd, JSONObject param, JSONObject reply) throws JSONException {
        int value = param.optInt("value", Integer.MIN_VALUE);
        switch (cmd) {
            case CMD_REQ_SYNC_WITH_DEVICE:
                reply.put("wifiName", WIFI_NAME);
                reply.put("wifiPassword", WIFI_PASSWORD);
                reply.put("version", VERSION);
                reply.put("brightness", brightness);
                reply.put("contrast", contrast);
                reply.put("exposure", exposure);
                reply.put("whiteBalance", whiteBalance);
                reply.put("flyControlVersion", "1.3.2");
                reply.put("flyControlProtocalVersion", "1.0");
                reply.put("opticalFlowVersion", "0.9.1");
                return OK;
            case CMD_REQ_VID_ENC_START:
                recording = true;
                return OK;
            case CMD_REQ_VID_ENC_STOP:
                recording = false;
                return OK;
            case CMD_REQ_VID_ENC_CAPTURE:
                if (param.optInt("count", 0) < 1) return REFUSED;
                captures++;
                return OK;
            case CMD_REQ_CHANGE_PREVIEW_RESOLUTION: {
                int w = param.optInt("width"), h = param.optInt("height");
                if (!(w == 1280 && h == 720) && !(w == 640 && h == 480)) {
                    return REFUSED;
                }
                previewWidth = w;
                previewHeight = h;
                return OK;
            }
            case CMD_REQ_CHANGE_PREVIEW_BIT_RATE: {
                int b = param.optInt("bitRate", -1);
                if (b < 0 || b > 1) {
                    return REFUSED;
                }
                bitRate = b;
                return OK;
            }
            case CMD_REQ_FACTORY_RESTORE_SET:
                restoreDefaults();
                return OK;
            case CMD_REQ_SET_BRIGHTNESS:
                if (!inRange(value, -4, 4)) return REFUSED;
                brightness = value;
                return OK;
            case CMD_REQ_SET_CONTRAST:
                if (!inRange(value, -4, 4)) return REFUSED;
                contrast = value;
                return OK;
            case CMD_REQ_SET_EXPOSURE:
                if (!inRange(value, -4, 4)) return REFUSED;
                exposure = value;
                return OK;
            case CMD_REQ_SET_WHITE_BALANCE:
                if (!inRange(value, 0, 5)) return REFUSED;
                whiteBalance = value;
                return OK;
            case CMD_REQ_CHANGE_WIFI_CHANNEL: {
                int channel = param.optInt("channel", -1);
                if (!inRange(channel, 1, 3)) return REFUSED;
                wifiChannel = channel;
                return OK;
            }
            default:
                return REFUSED;
        }
    }

    private static boolean inRange(int v, int min, int max) {
        return v >= min && v <= max;
    }

    // ---------------------------------------------------------------- UDP control and status

    private void serveUdp(DatagramSocket udp) {
        byte[] buf = new byte[64];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
                if (packet.getLength() == 11 && isValidControlPacket(buf)) {
                    synchronized (this) {
                        lastControlPacket = Arrays.copyOf(buf, 11);
                    }
                }
                byte[] status = statusPacket();
                udp.send(new DatagramPacket(status, status.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * 0xcc, payload in bytes 1..8, byte 9 = low 8 bits of the complement of the signed sum of
     * bytes 1..8, 0x33.
     */
    private static boolean isValidControlPacket(byte[] p) {
        return (p[0] & 0xFF) == 0xcc && p[10] == 0x33 && p[9] == checkSum(p, 1, 8);
    }

    private static byte checkSum(byte[] p, int from, int to) {
        int sum = 0;
        for (int i = from; i <= to; i++) {
            sum += p[i];
        }
        return (byte) (~sum & 0xFF);
    }

    /**
     * 13 bytes: 0xcc, status (battery level 0..3 in bits 3-4), bytes 2..9 zero, remote keys
     * (0x02 snapshot, 0x04 record), checksum of bytes 1..10, 0x33.
     */
    private synchronized byte[] statusPacket() {
        byte[] p = new byte[13];
        p[0] = (byte) 0xcc;
        p[1] = (byte) ((batteryLevel & 0x03) << 3);
        p[10] = (byte) keys;
        p[11] = checkSum(p, 1, 10);
        p[12] = 0x33;
        return p;
    }

    // ---------------------------------------------------------------- video

    private void streamVideo(Socket client) {
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            int w, h;
            synchronized (this) {
                w = previewWidth;
                h = previewHeight;
            }
            out.writeInt(w);
            out.writeInt(h);
            writeRecord(out, 1, sps(w, h));
            writeRecord(out, 2, PPS);
            out.flush();
            BufferedImage picture = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            long next = System.currentTimeMillis();
            for (int frame = 0; running; frame++) {
                writeRecord(out, 3, drawFrame(picture, frame, w, h));
                out.flush();
                next += FRAME_INTERVAL_MS;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // the client closed the stream, or the board stopped
        } finally {
            close(client);
        }
    }

    private static void writeRecord(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
    }

    private static byte[] drawFrame(BufferedImage picture, int frame, int w, int h) throws IOException {
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(20, 60, 110));
        g.fillRect(0, 0, 160, 90);
        g.setColor(new Color(240, 170, 30));
        g.fillRect((frame * 4) % 160, 70, 20, 12);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString("frame " + frame, 8, 28);
        g.drawString(w + "x" + h, 8, 50);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * A short stand-in sequence parameter set: NAL header, profile, constraints, level, then the
     * picture size in 16-pixel blocks. The frames that follow are JPEG pictures, not H.264.
     */
    private static byte[] sps(int w, int h) {
        return new byte[]{0x67, 66, 0, 31, (byte) (w / 16), (byte) (h / 16)};
    }

    // ---------------------------------------------------------------- sockets

    private void open(Closeable c) {
        synchronized (openSockets) {
            openSockets.add(c);
        }
    }

    private void close(Closeable c) {
        synchronized (openSockets) {
            openSockets.remove(c);
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private Socket accept(ServerSocket server) {
        try {
            Socket client = server.accept();
            synchronized (openSockets) {
                if (!running) {
                    client.close();
                    return null;
                }
                openSockets.add(client);
            }
            return client;
        } catch (IOException e) {
            return null;
        }
    }

    private static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    // ---------------------------------------------------------------- hooks for tests

    /** Battery level 0..3 reported in status byte 1, bits 3-4. */
    public synchronized void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    /** Remote key bits reported in status byte 10: 0x02 snapshot, 0x04 record. */
    public synchronized void setKeys(int keys) {
        this.keys = keys;
    }

    /** A copy of the last valid 11-byte control packet, or null before the first one. */
    public synchronized byte[] lastControlPacket() {
        return lastControlPacket == null ? null : lastControlPacket.clone();
    }

    public synchronized int getBrightness() {
        return brightness;
    }

    public synchronized int getContrast() {
        return contrast;
    }

    public synchronized int getExposure() {
        return exposure;
    }

    public synchronized int getWhiteBalance() {
        return whiteBalance;
    }

    public synchronized int getWifiChannel() {
        return wifiChannel;
    }

    public synchronized int getPreviewHeight() {
        return previewHeight;
    }

    public synchronized int getBitRate() {
        return bitRate;
    }

    /** Capture commands taken since the board started. */
    public synchronized int getCaptures() {
        return captures;
    }

    public synchronized boolean isRecording() {
        return recording;
    }
}
