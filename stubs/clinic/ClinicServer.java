// Stand-in for the clinic's PHP server, written from the app's requests: it keeps patients, visits and an appointment
// book seeded from seed.txt beside it and changed by the requests, answers Big5 HTML with each line the app shows in
// an <!--APP:...--> block, and mails to its console. Run it from the project's root: java stubs/clinic/ClinicServer.java PORT
package clinic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.MonthDay;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClinicServer {
    final List<String[]> patients = new ArrayList<>(); // P|ID|birth|chart, empty until given|name|phone|email
    final List<String[]> visits = new ArrayList<>(); // V|chart|date|doctor|note
    final List<String[]> appointments = new ArrayList<>(); // A|chart|MMDD|網路 (online) or 現場

    public static HttpServer start(int port) throws IOException {
        ClinicServer clinic = new ClinicServer();
        for (String line : Files.readAllLines(Paths.get("stubs/clinic/seed.txt"))) {
            if (line.startsWith("#")) continue;
            String[] row = line.split("\\|", -1);
            (row[0].equals("P") ? clinic.patients : row[0].equals("V") ? clinic.visits : clinic.appointments).add(row);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", clinic::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0])).getAddress().getPort();
        System.out.println("clinic stand-in at http://127.0.0.1:" + port + "/office/");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        List<String> lines;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "OnTimeOfficeCase.php": lines = board(); break;
            case "OfficeSearch.php": lines = search(q); break;
            case "OfficeTreat.php": lines = treat(q); break;
            case "OfficeAppo.php": lines = appointments(q); break;
            default: exchange.sendResponseHeaders(404, -1); exchange.close(); return;
        }
        if (lines == null) { // an email lookup ends without a response once the mail is sent
            exchange.close();
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (String line : lines) html.append("<!--APP:<b>").append(line).append("</b>-->\n");
        byte[] body = html.append("</body></html>\n").toString().getBytes("Big5");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=Big5");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String mmdd(MonthDay day) {
        return String.format("%02d%02d", day.getMonthValue(), day.getDayOfMonth());
    }

    String[] patient(int column, String value) {
        for (String[] p : patients) if (p[column].equals(value)) return p;
        return null;
    }

    List<String> board() {
        String today = mmdd(MonthDay.now(ZoneOffset.ofHours(8)));
        List<String> lines = new ArrayList<>();
        for (String[] a : appointments)
            if (a[2].equals(today)) lines.add((lines.size() + 1) + "號 病歷" + a[1] + " " + a[3] + "約診");
        lines.add(0, "即時看診 " + today.substring(0, 2) + "月" + today.substring(2) + "日");
        lines.add(1, "今日約診 " + (lines.size() - 1) + " 人");
        return lines;
    }

    List<String> search(Map<String, String> q) {
        String[] p = patient(1, q.getOrDefault("txt1", ""));
        String key = q.getOrDefault("txt0", "");
        if (p == null) return List.of("無此資料", "請確認身分證字號");
        if (key.contains("@")) {
            if (p[2].equals(q.get("txt2")) && p[6].equalsIgnoreCase(key) && !p[3].isEmpty())
                System.out.println("mail to " + key + ": 您的病歷號碼 " + p[3]);
            return null;
        }
        if (!p[2].equals(q.get("txt2")) || !p[3].isEmpty() && !p[3].equals(key))
            return List.of("查詢結果", "出生日期或病歷號碼有誤");
        return List.of("個人基本資料", p[3].isEmpty() ? "新患者 尚無病歷號碼" : "病歷號碼 " + p[3],
                "姓名 " + p[4], "電話 " + p[5], "Email " + p[6]);
    }

    List<String> treat(Map<String, String> q) {
        if ("NewCase".equals(q.get("newcase"))) {
            if (patient(1, q.getOrDefault("txt1", "")) != null) return List.of("此身分證已有資料");
            patients.add(new String[] {"P", q.getOrDefault("txt1", ""), q.getOrDefault("txt2", ""), "", "",
                    q.getOrDefault("txt4", ""), ""});
            return List.of("新患者登錄完成", "病歷號碼於初診時給予");
        }
        String chart = q.getOrDefault("txt0", "");
        List<String> lines = new ArrayList<>(List.of("門診紀錄 " + chart));
        for (String[] v : visits) if (v[1].equals(chart)) lines.add(v[2] + " " + v[3] + " " + v[4]);
        if (lines.size() == 1) lines.add("尚無門診紀錄");
        return lines;
    }

    List<String> appointments(Map<String, String> q) {
        String chart = q.getOrDefault("txt0", "");
        if (chart.isEmpty() || patient(3, chart) == null) return List.of("約診查詢", "無此病歷號碼");
        List<String> lines = new ArrayList<>();
        if ("1".equals(q.get("del"))) {
            appointments.removeIf(a -> a[1].equals(chart) && a[3].equals("網路"));
            lines.add("網路預約已取消");
        } else if ("on".equals(q.get("wrt"))) {
            try {
                MonthDay day = MonthDay.of(Integer.parseInt(q.get("Strmonth")), Integer.parseInt(q.get("Strday")));
                appointments.add(new String[] {"A", chart, mmdd(day), "網路"});
                lines.add("預約完成");
            } catch (RuntimeException e) {
                lines.add("預約日期有誤");
            }
        }
        lines.add("約診查詢 " + chart);
        int listed = lines.size();
        for (String[] a : appointments)
            if (a[1].equals(chart)) lines.add(a[2].substring(0, 2) + "月" + a[2].substring(2) + "日 " + a[3] + "約診");
        if (lines.size() == listed) lines.add("目前無約診");
        return lines;
    }
}
