package controller;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Client of the telecentro web API. Each service is a POST of a JSON body to the base address
 * followed by the service name. The base address is the system property api.url.
 */
public class CtrHttpApi {

    private final String urlApi = System.getProperty("api.url", "http://localhost:8080/api/");
    private final HttpClient cliente = HttpClient.newHttpClient();

    /**
     * Returns the reply's body. A failed request returns "", which JSONParser rejects with a
     * ParseException, the callers' sign that the API failed.
     */
    public String consulta(String servicio, String json) {
        try {
            HttpRequest peticion = HttpRequest.newBuilder(URI.create(urlApi + servicio))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> respuesta = cliente.send(peticion, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return respuesta.statusCode() == 200 ? respuesta.body() : "";
        } catch (IOException | IllegalArgumentException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }
}
