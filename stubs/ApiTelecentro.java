// Stand-in of the telecentro web API, for trying and testing the program: not the real server.
// Start it with `java stubs/ApiTelecentro.java [port]` (default 8080); it serves POST /api/<servicio>
// with the data below and what registro and login create while it runs, all in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiTelecentro {

    private static final String TELECENTROS = "[{\"TEL_Telecentro\": 1, \"TEL_Nombre\": \"Telecentro Central\"},"
            + "{\"TEL_Telecentro\": 2, \"TEL_Nombre\": \"Telecentro La Esperanza\"}]";
    private static final String TIPOS_DOCUMENTO = "[{\"TIP_TipoDocumento\": 1, \"TIP_Nombre\": \"Cédula de ciudadanía\", \"TIP_Sigla\": \"CC\"},"
            + "{\"TIP_TipoDocumento\": 2, \"TIP_Nombre\": \"Tarjeta de identidad\", \"TIP_Sigla\": \"TI\"},"
            + "{\"TIP_TipoDocumento\": 3, \"TIP_Nombre\": \"Cédula de extranjería\", \"TIP_Sigla\": \"CE\"}]";
    private static final String MOTIVOS = "[{\"MOT_Motivo\": 1, \"MOT_Nombre\": \"Navegación libre\"},"
            + "{\"MOT_Motivo\": 2, \"MOT_Nombre\": \"Taller\"},"
            + "{\"MOT_Motivo\": 3, \"MOT_Nombre\": \"Capacitación\"},"
            + "{\"MOT_Motivo\": 4, \"MOT_Nombre\": \"Trámites en línea\"}]";
    /** Activities: id, telecentro, list ("Talleres" or "Capacitaciones"), theme. */
    private static final Object[][] ACTIVIDADES = {
        {1, 1, "Talleres", "Ofimática básica"},
        {2, 1, "Talleres", "Fotografía digital"},
        {3, 1, "Capacitaciones", "Gobierno en línea"},
        {4, 2, "Talleres", "Redes sociales seguras"},
        {5, 2, "Capacitaciones", "Emprendimiento digital"}
    };
    private static final Pattern CAMPO = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Registered people by documento; usages by id, with "fin" once closed. */
    private final Map<String, Map<String, String>> personas = new HashMap<>();
    private final Map<Long, Map<String, String>> usos = new HashMap<>();
    private long ultimoUso;

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiTelecentro api = new ApiTelecentro();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/api/", api::atender);
        servidor.start();
        System.out.println("API del telecentro (stand-in) en http://localhost:" + puerto + "/api/");
    }

    private void atender(HttpExchange intercambio) throws IOException {
        String servicio = intercambio.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> datos = leer(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String respuesta = responder(servicio, datos);
        int codigo = respuesta == null ? 404 : 200;
        byte[] cuerpo = ("{\"status\": \"" + codigo + "\", \"respuesta\": "
                + (respuesta == null ? texto("Servicio desconocido") : respuesta) + "}").getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    /** Returns the JSON of "respuesta", or null for an unknown service. */
    private String responder(String servicio, Map<String, String> datos) {
        switch (servicio) {
            case "telecentros":
                return TELECENTROS;
            case "tiposDocumento":
                return TIPOS_DOCUMENTO;
            case "motivos":
                return MOTIVOS;
            case "getActividades":
                return actividades(datos.get("idTelecentro"));
            case "registro":
                if (personas.containsKey(datos.get("documento"))) {
                    return texto("El documento ya se encuentra registrado");
                }
                personas.put(datos.get("documento"), datos);
                return "true";
            case "login":
                Map<String, String> persona = personas.get(datos.get("documento"));
                if (persona == null || !persona.get("contrasena").equals(datos.get("contrasena"))) {
                    return "false";
                }
                datos.put("inicio", LocalDateTime.now().toString());
                usos.put(++ultimoUso, datos);
                return String.valueOf(ultimoUso);
            case "finUso":
                Map<String, String> uso = usos.get(numero(datos.get("idUso")));
                if (uso == null || uso.containsKey("fin")) {
                    return "false";
                }
                uso.put("fin", LocalDateTime.now().toString());
                return "true";
            default:
                return null;
        }
    }

    private static String actividades(String idTelecentro) {
        Map<String, List<String>> listas = new LinkedHashMap<>();
        listas.put("Talleres", new ArrayList<>());
        listas.put("Capacitaciones", new ArrayList<>());
        for (Object[] actividad : ACTIVIDADES) {
            if (String.valueOf(actividad[1]).equals(idTelecentro)) {
                listas.get((String) actividad[2]).add("{\"ACT_Actividad\": " + actividad[0]
                        + ", \"ACT_Tematica\": " + texto((String) actividad[3]) + "}");
            }
        }
        return "{\"Talleres\": [" + String.join(",", listas.get("Talleres"))
                + "], \"Capacitaciones\": [" + String.join(",", listas.get("Capacitaciones")) + "]}";
    }

    /** Reads a flat JSON object whose values are all strings, as the program sends them. */
    private static Map<String, String> leer(String json) {
        Map<String, String> datos = new HashMap<>();
        Matcher campo = CAMPO.matcher(json);
        while (campo.find()) {
            datos.put(campo.group(1), campo.group(2).replaceAll("\\\\(.)", "$1"));
        }
        return datos;
    }

    private static Long numero(String texto) {
        try {
            return Long.valueOf(texto);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String texto(String valor) {
        return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
