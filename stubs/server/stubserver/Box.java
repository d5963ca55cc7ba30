// Stand-in for the portable Wi-Fi box: CLBManager's UDP protocol on 127.0.0.1:2223, state in memory.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Box {

    public static final int PORT = 2223;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private DatagramSocket socket;
    private Thread thread;
    private String ssid = "MIP903-5E6F", password = "12345678", iccid = "89860117851234567890";
    private int signal = -65;
    private long up, down, since = System.currentTimeMillis();
    private final List<String> devices = new ArrayList<String>(
            Arrays.asList("my-phone=AC:12:34:56:78:9A", "my-pad=B0:11:22:33:44:55"));
    private final List<String> blacklist = new ArrayList<String>();

    public synchronized Box start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        final DatagramSocket s = socket;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(s);
            }
        }, "box-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws InterruptedException {
        socket.close();
        thread.join(1000);
    }

    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized String getPassword() {
        return password;
    }

    /** Connected devices, as "name=id". */
    public synchronized List<String> getDevices() {
        return new ArrayList<String>(devices);
    }

    public synchronized List<String> getBlacklist() {
        return new ArrayList<String>(blacklist);
    }

    public synchronized void setWifi(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    /** The ICCID as the SIM reports it (20 characters). */
    public synchronized void setIccid(String iccid) {
        this.iccid = iccid;
    }

    /** Signal in dBm, e.g. -65. */
    public synchronized void setSignal(int dbm) {
        signal = dbm;
    }

    /** Upload and download bytes from now on; both keep growing with time. */
    public synchronized void setCounters(long upBytes, long downBytes) {
        up = upBytes;
        down = downBytes;
        since = System.currentTimeMillis();
    }

    /** Connected devices, each "name=id". */
    public synchronized void setDevices(String... nameIds) {
        devices.clear();
        devices.addAll(Arrays.asList(nameIds));
    }

    private void serve(DatagramSocket s) {
        byte[] buf = new byte[1024];
        while (!s.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                s.receive(in);
                byte[] out = reply(Arrays.copyOf(buf, in.getLength()));
                if (out != null) {
                    s.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    synchronized byte[] reply(byte[] req) {
        if (req.length < 32) {
            return null;
        }
        List<String> f = new ArrayList<String>();
        for (int i = 32; i < req.length; i += (req[i] & 0xff) + 1) {
            int n = req[i] & 0xff;
            f.add(i + 1 + n <= req.length ? new String(req, i + 1, n, UTF8) : "");
        }
        while (f.size() < 4) {
            f.add("");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (req[8]) {
            case '1': // handshake
                field(out, "IamMIP903");
                break;
            case '2': // info
                long ms = System.currentTimeMillis() - since;
                for (String v : new String[]{"A0:2B:3C:4D:5E:6F", "MIP903-000123", ssid, iccid, password, "4G", "", "YES",
                        String.valueOf(signal), String.valueOf(devices.size()), "MIP903-V1.0", "V2.1.3",
                        String.valueOf((ms + 3600000) / 1000), String.valueOf(up + ms * 12), String.valueOf(down + ms * 85),
                        "", "success"}) {
                    field(out, v);
                }
                list(out, devices);
                list(out, blacklist);
                break;
            case '3': // Wi-Fi name and password; with a device id in the 4th field, blacklist that device
                String device = find(devices, f.get(3));
                boolean ok;
                if (!f.get(3).isEmpty()) {
                    ok = device != null && devices.remove(device) && blacklist.add(device);
                } else {
                    ok = !f.get(0).isEmpty() && (f.get(1).isEmpty() || f.get(1).length() >= 8);
                    if (ok) {
                        setWifi(f.get(0), f.get(1));
                    }
                }
                field(out, ok ? "YES" : "NO");
                break;
            case '4': // un-blacklist
                field(out, blacklist.remove(find(blacklist, f.get(0))) ? "YES" : "NO");
                break;
            default:
                return null;
        }
        byte[] data = out.toByteArray(), r = new byte[32 + data.length];
        System.arraycopy(req, 0, r, 0, 24);
        byte[] length = String.valueOf(r.length).getBytes(UTF8);
        System.arraycopy(length, 0, r, 24, length.length);
        System.arraycopy(data, 0, r, 32, data.length);
        return r;
    }

    private static String find(List<String> list, String id) {
        for (String e : list) {
            if (!id.isEmpty() && e.substring(e.indexOf('=') + 1).equals(id)) {
                return e;
            }
        }
        return null;
    }

    private static void field(ByteArrayOutputStream out, String v) {
        byte[] b = v.getBytes(UTF8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    private static void list(ByteArrayOutputStream out, List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            sb.append(sb.length() > 0 ? ";" : "").append(s);
        }
        byte[] b = sb.toString().getBytes(UTF8);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }
}
