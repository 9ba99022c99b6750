package ru.nortalor.ryadom.roditel;

import static org.junit.Assert.*;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends Stend {

    @Test public void post() throws Exception {
        semya("", "", 25);
        JSONObject r = Api.post("versiya.php", null);
        assertEquals(200, r.getInt("_code"));
        assertEquals(25, r.getJSONObject("versiya").getInt("code"));
        // тело ошибки тоже читается; device_id и token ушли в JSON
        r = Api.post("family.php", Map.of("device_id", "d1", "token", "chuzhoy"));
        assertEquals(401, r.getInt("_code"));
        assertEquals("bad_token", r.getString("error"));
        // не JSON — пустой объект с кодом
        r = Api.post("net.php", null);
        assertEquals(1, r.length());
        assertEquals(404, r.getInt("_code"));
    }
}
