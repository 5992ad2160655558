package com.rentetro.app;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONParser {

    // Envia a requisição com os parâmetros na query string e devolve o JSON
    // da resposta, ou null quando o servidor não responde ou não responde JSON
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            // Todas as chamadas do app usam GET
            HttpGet request = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            Log.e("JSON Parser", "Erro na requisição: " + e.toString());
            return null;
        }
    }
}
