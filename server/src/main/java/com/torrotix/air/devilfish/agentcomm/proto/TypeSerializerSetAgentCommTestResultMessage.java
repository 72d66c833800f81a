/*
 * Maps SetAgentCommTestResultMessage to and from a flat JSON object in the root the caller
 * supplies. It carries four strings, the API test URL and three test results, and four long values
 * for the start and end of the server and agent tests. Every field is written on output, and none
 * is required on input.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetAgentCommTestResultMessage
extends TypeSerializerBaseJSONObjectSingleType {
    private static final String AGENT_TEST_END                 = "agentTestEnd";
    private static final String AGENT_TEST_START               = "agentTestStart";
    private static final String SERVER_TEST_END                = "serverTestEnd";
    private static final String SERVER_TEST_START              = "serverTestStart";
    private static final String AGENT_API_TEST_RESULT          = "agentApiTestResult";
    private static final String API_TEST_RESULT                = "apiTestResult";
    private static final String WEBSOCKET_TEST_RESULT          = "websocketTestResult";
    private static final String API_TEST_URL                   = "apiTestUrl";

    TypeSerializerSetAgentCommTestResultMessage() {
        super(SetAgentCommTestResultMessage.class);
    }


    @Override
    public JSONObject serialize(
                    Object object,
                    Object root,
                    SerializationContext context)
    throws JSONException {
        // The casts assume a SetAgentCommTestResultMessage and a JSONObject root; any other type
        // fails with ClassCastException.
        SetAgentCommTestResultMessage msg = (SetAgentCommTestResultMessage)object;
        JSONObject o = (JSONObject)root;

        // Each field is put without a check; nothing here decides which values are optional on
        // output.
        o.put(API_TEST_URL,             msg.getApiTestUrl());
        o.put(WEBSOCKET_TEST_RESULT,    msg.getWebsocketTestResult());
        o.put(API_TEST_RESULT,          msg.getApiTestResult());
        o.put(AGENT_API_TEST_RESULT,    msg.getAgentApiTestResult());
        o.put(SERVER_TEST_START,        msg.getServerTestStart());
        o.put(SERVER_TEST_END,          msg.getServerTestEnd());
        o.put(AGENT_TEST_START,         msg.getAgentTestStart());
        o.put(AGENT_TEST_END,           msg.getAgentTestEnd());

        return o;
    }


    @Override
    public SetAgentCommTestResultMessage deserialize(
                    Class<?> type,
                    Object root,
                    SerializationContext context)
    throws JSONException, MessageDeserializationException {
        SetAgentCommTestResultMessage msg =
            new SetAgentCommTestResultMessage();

        JSONObject o = (JSONObject)root;

        // A null default makes each missing string field come back as null rather than an empty
        // string.
        msg.setApiTestUrl(           o.optString(API_TEST_URL, null));
        msg.setWebsocketTestResult(  o.optString(WEBSOCKET_TEST_RESULT, null));
        msg.setApiTestResult(        o.optString(API_TEST_RESULT, null));
        msg.setAgentApiTestResult(   o.optString(AGENT_API_TEST_RESULT, null));
        // optLong returns 0 for a missing key, so an absent timestamp reads as 0 and cannot be
        // told apart from one sent explicitly as 0.
        msg.setServerTestStart(      o.optLong(SERVER_TEST_START));
        msg.setServerTestEnd(        o.optLong(SERVER_TEST_END));
        msg.setAgentTestStart(       o.optLong(AGENT_TEST_START));
        msg.setAgentTestEnd(         o.optLong(AGENT_TEST_END));

        return msg;
    }
}
