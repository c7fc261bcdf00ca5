/*
 * Round-trips a test protobuf message through JsonProtobufConverter and checks that malformed JSON
 * surfaces as JsonConversionException. The default instance passed in gives the type of message to
 * rebuild.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.syrobex.common.utilities.lib.TestMessages.Ping;

import org.junit.jupiter.api.Test;

class JsonProtobufConverterTest {
   private static final Injector INJECTOR =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());

   private final JsonProtobufConverter mConverter = INJECTOR.getInstance(JsonProtobufConverter.class);

   @Test
   void messageToJsonAndBack() throws Exception {
      // The message fills a string, an int, a repeated field, a nested Uuid message and an enum,
      // so the round trip covers each kind of field.
      Ping ping = Ping.newBuilder().setText("hi").setCount(3).addSizes(4).addSizes(5)
            .setId(CommonStructures.Uuid.newBuilder().setUuid("u")).setColor(TestMessages.Color.green).build();

      String json = mConverter.toJson(ping);

      // The expected substrings fix the output layout, with a space after each colon and none
      // inside the array.
      assertTrue(json.contains("\"text\": \"hi\""), json);
      assertTrue(json.contains("\"sizes\": [4,5]"), json);
      assertEquals(ping, mConverter.toMessage(json, Ping.getDefaultInstance()));
      // Both conversion methods must rebuild an equal message from the same JSON.
      assertEquals(ping, mConverter.toMessageWithoutGenerics(json, Ping.getDefaultInstance()));
   }

   @Test
   void badJsonGivesJsonConversionException() {
      // The cases are truncated input, text that is not an object, and a string where count needs
      // a number.
      for (String json : new String[] {"{\"text\": ", "text", "{\"count\": \"abc\"}"}) {
         assertThrows(JsonConversionException.class, () -> mConverter.toMessage(json, Ping.getDefaultInstance()), json);
      }
   }
}
