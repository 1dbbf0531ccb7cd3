/*
 * Static helpers for org.json: copying some or all fields of one JSONObject into another, checking
 * that every named field is present, testing a JSONArray for a string, and lenient parsing. The
 * three copy entry points all lead into one private loop over a key iterator.
 */
package com.norvibex.lanvodex.Utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

  public static JSONObject cloneJSONObject(final JSONObject packetIn) {
    if(null == packetIn)
      return null;
    final JSONObject packetOut = new JSONObject();
    copyAllJSONFields(packetIn, packetOut);
    return packetOut;
  }

  public static void copyAllJSONFields(final  JSONObject sourcePacket, final JSONObject destPacket) {
    final Iterator<String> packetKeyIterator = sourcePacket.keys();
    copyGivenJSONFields(sourcePacket, destPacket, packetKeyIterator);
  }

  public static void copyGivenJSONFields(final JSONObject sourcePacket, final JSONObject destPacket, final Collection<String> jsonKeys) {
    final Iterator<String> packetKeyIterator = jsonKeys.iterator();
    copyGivenJSONFields(sourcePacket, destPacket, packetKeyIterator);
  }

  @SneakyThrows
  private static void copyGivenJSONFields(final JSONObject sourcePacket, final JSONObject destPacket, final Iterator<String> jsonKeysIterator) {
    while (jsonKeysIterator.hasNext()) {
      final String key = jsonKeysIterator.next();
      // JSONObject.get throws JSONException for a missing key, and @SneakyThrows lets that checked
      // exception escape without a throws clause; so a key that is absent from the source stops
      // the loop, leaving the keys before it already written to the destination.
      final Object value = sourcePacket.get(key);
      destPacket.putOpt(key, value);
    }
  }

  public static boolean doesJSONHaveAllFields(@NonNull final JSONObject objectToTest, @NonNull final Collection<String> fieldNamesToVerify) {
    for(final String fieldToVerify : fieldNamesToVerify) {
      if(!objectToTest.has(fieldToVerify)) {
        return false;
      }
    }
    return true;
  }

  @SneakyThrows
  public static boolean doesJSONArrayContainString(@Nullable final JSONArray array, @Nullable final String stringToCompare) {
    if((null != array) && (null != stringToCompare)) {
      int arrayLength = array.length();
      for(int i = 0; i < arrayLength; i++) {
        // StringUtils.equals treats two nulls as equal and a null and a non-null as different, so
        // it never throws on a null element.
        if(StringUtils.equals(array.getString(i), stringToCompare)) {
          return true;
        }
      }
    }
    return false;
  }

  public static JSONObject optJSONObject(final String jsonObjectString) {
    try {
      return new JSONObject(jsonObjectString);
    } catch (JSONException e) {
      // A parse failure gives a new empty object instead of an error, so callers cannot tell
      // malformed text from "{}".
      return new JSONObject();
    }
  }

}
