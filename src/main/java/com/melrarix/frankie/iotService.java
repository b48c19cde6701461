package com.melrarix.frankie;

import com.melrarix.eprServer.eprUtils;
import com.melrarix.eprServer.scanNetwork;
import com.melrarix.sdk.WeaverSdk;

import java.net.URISyntaxException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one action of a device's binding: evaluates its templates with the session's variables,
 * sends the request and builds an item from each reply.
 */
public class iotService {

  /**
   * Hands in the text of a device's binding
   */
  public interface fetchBindings {
    String onFetchBindings(String device);
  }

  final String service;
  final String action;
  String label = "";
  JSONObject fields = null; // parse trees of the action's fields
  JSONObject variables = new JSONObject(); // the session's variables

  public iotService(final String service, final String action) {
    this.service = service;
    this.action = action;
  }

  /**
   * Reads the binding of the service.
   * @return false when there is no binding or the binding has no such action
   */
  public boolean openSession(final String ip, final String label, final String authToken) {
    fields = new bindingRepo(WeaverSdk.mSdkFetchBindings.onFetchBindings(service)).getAction(action);
    if (fields == null) {
      eprUtils.log("No action " + action + " in the binding of " + service);
      return false;
    }
    this.label = label;
    variables.put("ip", ip);
    variables.put("auth_token", authToken);
    return true;
  }

  /**
   * Sends the action's payload to its url, and builds an item of the evaluated fields for each reply.
   * @param params options of the transport, may be null
   * @return the items, null when nothing answered
   */
  public JSONArray serviceDiscover(final String ip, final JSONObject params) {
    JSONArray items = new JSONArray();
    JSONArray replies;

    variables.put("ip", ip);
    try {
      replies = scanNetwork.send(toText(evaluate(fields.optJSONObject("url"))),
          fields.has("payload") ? toText(evaluate(fields.getJSONObject("payload"))) : null,
          (params == null) ? new JSONObject() : params);
    } catch (URISyntaxException e) {
      eprUtils.log(service + ": bad url " + e.getMessage());
      return null;
    }

    for (int i = 0; i < replies.length(); i++) {
      JSONObject reply = replies.getJSONObject(i);
      JSONObject item = new JSONObject();
      variables.put("reply", reply);
      item.put("ipAddress", reply.get("ip"));
      item.put("discovery", service);
      item.put("lastUpdate", System.currentTimeMillis());
      for (String field : fields.keySet()) {
        if (!field.equals("url") && !field.equals("payload")) {
          item.put(field, evaluate(fields.getJSONObject(field)));
        }
      }
      items.put(item);
    }
    variables.remove("reply");
    return (items.length() > 0) ? items : null;
  }

  static String toText(final Object val) {
    return (val == null) ? "" : val.toString();
  }

  /**
   * Numbers as ints; true is 1 and false 0; a string is decoded as a number.
   */
  static int toInt(Object val) {
    val = eprUtils.baseType(val);
    if (val instanceof Number) return ((Number) val).intValue();
    if (val instanceof Boolean) return ((Boolean) val) ? 1 : 0;
    try {
      return Integer.decode(toText(val).trim());
    } catch (NumberFormatException e) {
      eprUtils.log("Not a number: " + val);
      return 0;
    }
  }

  /**
   * Element i of a string (the character's code), an array or an object
   */
  static Object index(final Object base, final Object index) {
    if (base instanceof JSONObject) return ((JSONObject) base).opt(toText(index));
    int i = toInt(index);
    if (base instanceof JSONArray) return ((JSONArray) base).opt(i);
    if (base instanceof String && i >= 0 && i < ((String) base).length()) {
      return eprUtils.baseType(((String) base).charAt(i));
    }
    return null;
  }

  /**
   * Reads the field that the tree after a '.' names from obj
   */
  Object select(final Object obj, final JSONObject field) {
    switch (field.getString("operator")) {
      case "opVariable":
        return (obj instanceof JSONObject) ? ((JSONObject) obj).opt(field.getString("variable")) : null;
      case "opIndex":
        return index(select(obj, field.getJSONObject("base")), evaluate(field.getJSONObject("index")));
      case "opDot":
        return select(select(obj, field.getJSONObject("base")), field.getJSONObject("field"));
      default:
        return evaluate(field);
    }
  }

  /**
   * Evaluates a parse tree of lexParser_2gen.parseString; a part that the parser left out is null
   */
  Object evaluate(final JSONObject tree) {
    if (tree == null) return null;
    String op = tree.getString("operator");
    switch (op) {
      case "opIntLit":
        return tree.getInt("intlit");
      case "opStringLit":
        return tree.getString("stringlit");
      case "opVariable":
        return variables.opt(tree.getString("variable"));
      case "opSelf":
        return variables;
      case "opOwnLabel":
        return label;
      case "opConcat":
        return toText(evaluate(tree.optJSONObject("object1"))) + toText(evaluate(tree.optJSONObject("object2")));
      case "opIndex":
        return index(evaluate(tree.optJSONObject("base")), evaluate(tree.optJSONObject("index")));
      case "opDot":
        return select(evaluate(tree.optJSONObject("base")), tree.optJSONObject("field"));
      case "opFunction":
        eprUtils.log("Error: no function " + tree.optJSONObject("name").optString("variable"));
        return null;
      case "opAssign": {
        JSONObject left = tree.optJSONObject("left");
        Object val = evaluate(tree.optJSONObject("right"));
        if (left.getString("operator").equals("opVariable")) {
          variables.put(left.getString("variable"), val);
        } else {
          eprUtils.log("Error: assignment to " + left.getString("operator"));
        }
        return val;
      }
      case "opCond":
        return (toInt(evaluate(tree.optJSONObject("condition"))) != 0)
            ? evaluate(tree.optJSONObject("truePart")) : evaluate(tree.optJSONObject("falsePart"));
      case "opLand":
        return (toInt(evaluate(tree.optJSONObject("left"))) != 0
            && toInt(evaluate(tree.optJSONObject("right"))) != 0) ? 1 : 0;
      case "opLor":
        return (toInt(evaluate(tree.optJSONObject("left"))) != 0
            || toInt(evaluate(tree.optJSONObject("right"))) != 0) ? 1 : 0;
      case "opUPlus":
        return toInt(evaluate(tree.optJSONObject("uexpr")));
      case "opUMinus":
        return -toInt(evaluate(tree.optJSONObject("uexpr")));
      case "opNot":
        return ~toInt(evaluate(tree.optJSONObject("uexpr")));
      case "opLNot":
        return (toInt(evaluate(tree.optJSONObject("uexpr"))) == 0) ? 1 : 0;
    }

    Object left = eprUtils.baseType(evaluate(tree.optJSONObject("left")));
    Object right = eprUtils.baseType(evaluate(tree.optJSONObject("right")));
    switch (op) {
      case "opEqual":
        return Objects.equals(left, right) ? 1 : 0;
      case "opNotEqual":
        return Objects.equals(left, right) ? 0 : 1;
      case "opPlus":
        if (left instanceof String || right instanceof String) return toText(left) + toText(right);
        return toInt(left) + toInt(right);
    }

    int l = toInt(left);
    int r = toInt(right);
    switch (op) {
      case "opMinus": return l - r;
      case "opMult": return l * r;
      case "opDiv": return l / r;
      case "opModulo": return l % r;
      case "opShiftLeft": return l << r;
      case "opShiftRight": return l >> r;
      case "opAnd": return l & r;
      case "opOr": return l | r;
      case "opXor": return l ^ r;
      case "opLess": return (l < r) ? 1 : 0;
      case "opGreater": return (l > r) ? 1 : 0;
      case "opLessEqual": return (l <= r) ? 1 : 0;
      case "opGreaterEqual": return (l >= r) ? 1 : 0;
    }
    eprUtils.log("Error: unknown operator " + op);
    return null;
  }
}
