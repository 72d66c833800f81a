/*
 * An event that carries only a dynamic pool's ID as its source, together with JSON properties that
 * name the event type. A receiver calls getAgentPool to load the pool's current state from
 * persistence, so it sees the stored pool rather than the object passed to the constructor.
 */
package com.torrotix.ubuild.services.agentpool.events;

import com.torrotix.air.services.event.Event;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DynamicAgentPoolChangeEvent
    extends Event {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(DynamicAgentPoolChangeEvent.class);

    public static final String EVENT_NAME = "DynamicAgentPoolChangeEvent";
    public static final String TYPE_PROPERTY_NAME = "event_type_name";


    /**
     * @param agentPool non-null
     */
    public DynamicAgentPoolChangeEvent(DynamicAgentPool agentPool) {
        // The pool ID becomes the event source; getAgentPool reads it back from there.
        super(agentPool.getId());

        // The properties hold one entry: TYPE_PROPERTY_NAME mapped to EVENT_NAME.
        setProperties(this.createJson());
    }


    /**
     * Retrieve the refreshed AgentPool object from the database
     * @return the pool, or null if it could not be restored
     */
    public DynamicAgentPool getAgentPool() {
        DynamicAgentPool result = null;

        try {
            // The source is converted back through its string form, so a source that does not
            // print as a long makes Long.valueOf throw NumberFormatException, which is not caught
            // here.
            String poolIdString = String.valueOf(getSource());
            Long poolId = Long.valueOf(poolIdString);

            // The cast assumes the ID names a dynamic pool; any other pool type throws
            // ClassCastException.
            result = (DynamicAgentPool) AgentPoolFactory.getInstance().restore(poolId);
        }
        catch(PersistenceException e) {
            // A persistence failure leaves result null, so callers must handle a null pool.
            log.error("Unable to restore agent pool from the database.");
        }

        return result;
    }


    /**
     * @return the event properties naming the event type
     */
    private JSONObject createJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(TYPE_PROPERTY_NAME, DynamicAgentPoolChangeEvent.EVENT_NAME);
        }
        catch (JSONException e) {
            // The JSON failure is rethrown as an unchecked exception, so the constructor declares
            // no checked exception.
            throw new RuntimeException("Error creating event JSON", e);
        }

        return result;
    }
}
