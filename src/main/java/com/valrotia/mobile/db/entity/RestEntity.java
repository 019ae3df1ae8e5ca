/*
 * Sends query, insert, update and delete requests for one named entity to a REST service and
 * parses each JSON reply into an EntityResult. Each operation fills a parameter object with the
 * entity name, session id, the user from ContextManager, its values and a map of type tags. It
 * then serialises the object with Gson, posts it to that operation's path through the RestManager
 * and reads the response body back with Gson. Type tags must be taken before createKeysValues
 * runs, because that call turns Date and byte[] values into strings inside the same map.
 */
package com.valrotia.mobile.db.entity;

import android.util.Base64;

import com.google.gson.Gson;
import com.valrotia.mobile.SearchValue;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.webservice.rest.RestManager;
import com.valrotia.mobile.webservice.rest.parameter.DeleteParameter;
import com.valrotia.mobile.webservice.rest.parameter.InsertParameter;
import com.valrotia.mobile.webservice.rest.parameter.QueryParameter;
import com.valrotia.mobile.webservice.rest.parameter.UpdateParameter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;

public class RestEntity implements IEntity{

    public static final String DATASOURCE = "datasource";

    /**
     * Init-table key for the entity name sent with every request.
     */
    public static final String ENTITY_NAME = "entityName";
    private RestManager datasource;
    private String entityName;

    public RestEntity(Hashtable<Object, Object> init){
        this.init(init);
    }

    public void init(Hashtable<Object, Object> init) {
        this.datasource = (RestManager) init.get(DATASOURCE);
        this.entityName = (String) init.get(ENTITY_NAME);
    }

    public void setDatasource(RestManager datasource){
        this.datasource = datasource;
    }

    public RestManager getDatasource(){
        return this.datasource;
    }

    /**
     * Tag strings placed in the sqltypes map under the key of a converted value.
     */
    public static class Types{
        public static final String BINARY = "binary";

        public static final String DATE = "date";

        public static final String SEARCH_VALUE = "sv";

        public static final String BASIC_EXPRESSION = "be";
    }

    /**
     * Paths posted to for each operation. They are mutable statics, so changing one affects every
     * RestEntity.
     */
    public static String queryPath = "/query";

    public static String insertPath = "/insert";

    public static String updatePath = "/update";

    public static String deletePath = "/delete";

    @Override
    public EntityResult query(Hashtable<Object, Object> filters, List<Object> columns, int sessionId) throws Exception {
        QueryParameter query = new QueryParameter();
        query.setAv(columns);
        query.setSqltypes(getSQLTypes(filters));
        query.setKv(createKeysValues(filters));
        query.setEntity(this.entityName);
        query.setSessionid(sessionId);
        query.setUser(ContextManager.getUser());
        String params = createPostParameter(query);
        // The post result is cast to HttpResponse; the finally block closes the body stream
        // whether or not Gson parsing succeeds.
        HttpResponse response = (HttpResponse) this.datasource.getRest().post(queryPath,null,params);
        InputStream is = response.getEntity().getContent();
        try {
            return new Gson().fromJson(new InputStreamReader(is),EntityResult.class);
        } finally {
            is.close();
        }
    }

    @Override
    public EntityResult insert(Hashtable<Object, Object> insertRow, int sessionId) throws Exception{
        InsertParameter insert = new InsertParameter();
        insert.setSqltypes(getSQLTypes(insertRow));
        // In insert the row values travel in av, the field where query sends its column list.
        insert.setAv(createKeysValues(insertRow));
        insert.setEntity(this.entityName);
        insert.setSessionid(sessionId);
        insert.setUser(ContextManager.getUser());
        String params = createPostParameter(insert);
        HttpResponse response = (HttpResponse) this.datasource.getRest().post(insertPath,null,params);
        InputStream is = response.getEntity().getContent();
        try {
            return new Gson().fromJson(new InputStreamReader(is),EntityResult.class);
        } finally {
            is.close();
        }
    }

    @Override
    public EntityResult update(Hashtable<Object, Object> rows, Hashtable<Object, Object> filters, int sessionId) throws Exception{
        UpdateParameter update = new UpdateParameter();
        // Tags come from the new values only. Filters are converted but not tagged, so a Date
        // filter travels as a plain string.
        update.setSqltypes(getSQLTypes(rows));
        update.setAv(createKeysValues(rows));
        update.setEntity(this.entityName);
        update.setKv(createKeysValues(filters));
        update.setSessionid(sessionId);
        update.setUser(ContextManager.getUser());
        String params = createPostParameter(update);
        HttpResponse response = (HttpResponse) this.datasource.getRest().post(updatePath,null,params);
        InputStream is = response.getEntity().getContent();
        try {
            return new Gson().fromJson(new InputStreamReader(is),EntityResult.class);
        } finally {
            is.close();
        }
    }

    @Override
    public EntityResult delete(Hashtable<Object, Object> filters, int sessionId) throws Exception{
        DeleteParameter delete = new DeleteParameter();
        delete.setEntity(this.entityName);
        delete.setSqltypes(getSQLTypes(filters));
        delete.setKv(createKeysValues(filters));
        delete.setSessionid(sessionId);
        delete.setUser(ContextManager.getUser());
        String params = createPostParameter(delete);
        HttpResponse response = (HttpResponse) this.datasource.getRest().post(deletePath,null,params);
        InputStream is = response.getEntity().getContent();
        try {
            return new Gson().fromJson(new InputStreamReader(is),EntityResult.class);
        } finally {
            is.close();
        }

    }

    public static String createPostParameter(Object o) {
        Gson gson = new Gson();
        return gson.toJson(o);
    }

    /**
     * Builds a new map holding only keys whose value is a Date, byte[] or SearchValue. For
     * example, {id=5, born=Date, photo=byte[]} gives {born=date, photo=binary}. An empty input
     * gives an empty map, and the input itself is left unchanged.
     */
    public static Map<Object, Object> getSQLTypes(Map<Object, Object> map) {
        Hashtable<Object, Object> ret = new Hashtable<>();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Date) {
                ret.put(entry.getKey(), Types.DATE);
            }else if (value instanceof byte[]) {
                ret.put(entry.getKey(), Types.BINARY);
            }else if (value instanceof SearchValue) {
                ret.put(entry.getKey(), Types.SEARCH_VALUE);
            }
        }
        return ret;
    }

    protected Map<Object, Object> createKeysValues(Map<Object, Object> values) {
        // Works on the caller's map itself, so afterwards its Date values are strings and its byte
        // arrays are Base64 text. Only values of existing keys are replaced, so the key set stays
        // the same during iteration. SearchValue and other values pass through unchanged.
        Map<Object, Object> sv = values;
        for (Map.Entry<Object, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Date) {
                sv.put(entry.getKey(), formatISO8601((Date) value));
            } else if (value instanceof byte[]) {
                // With Base64.DEFAULT the text ends with a newline and breaks long output into
                // lines.
                sv.put(entry.getKey(), Base64.encodeToString((byte[]) value,Base64.DEFAULT));
            }

        }
        return sv;
    }

    public static String formatISO8601(Date date) {
        // The -01:00 suffix is literal text and the zone is fixed at GMT-01:00. An instant at
        // 12:00:00 UTC therefore formats as T11:00:00-01:00, whatever the device's zone.
        SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-01:00");
        iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("GMT-01:00"));
        return  iso8601DateFormat.format(date);
    }


}
