package com.melrarix.frankie;

import com.melrarix.eprServer.eprUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device binding: each action's fields as the parse trees of their templates.
 * The binding text is one JSON object {"<action>": {"<field>": "<template>", ...}, ...}.
 */
public class bindingRepo {

  private JSONObject actions = new JSONObject();

  /**
   * Parses a binding's text. Text that is no valid binding gives a repo without actions.
   */
  public bindingRepo(final String text) {
    lexParser_2gen parser = new lexParser_2gen();
    try {
      JSONObject binding = new JSONObject(text);
      for (String action : binding.keySet()) {
        JSONObject fields = binding.getJSONObject(action);
        JSONObject trees = new JSONObject();
        for (String field : fields.keySet()) {
          trees.put(field, parser.parseString(fields.getString(field)));
        }
        actions.put(action, trees);
      }
    } catch (JSONException e) {
      eprUtils.log("Invalid binding: " + e.getMessage());
      actions = new JSONObject();
    }
  }

  /**
   * @return the parse trees of the action's fields, null when there is no such action
   */
  public JSONObject getAction(final String action) {
    return actions.optJSONObject(action);
  }

  /**
   * Drops a "//" comment to the end of the line, unless the "//" stands inside a "..." string.
   */
  public static String removeComments(final String line) {
    boolean inString = false;
    for (int i = 0; i < line.length(); i++) {
      char ch = line.charAt(i);
      if (inString && ch == '\\') {
        i++; // skip the escaped character
      } else if (ch == '"') {
        inString = !inString;
      } else if (!inString && line.startsWith("//", i)) {
        return line.substring(0, i);
      }
    }
    return line;
  }
}
