/*
 * Tests DeliveryHeader by building XML strings with two helpers, parsing them, and reading the
 * private TextField fields by reflection. It checks a new header's defaults and the dirty flag,
 * which setters raise and parse clears. It also checks refusal of unknown partner domains and
 * missing elements, and that a name survives a parse without a locationID.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class DeliveryHeaderTest {
  /**
   * A null domain or location leaves that element out, so the tests can check defaults and kept
   * values.
   */
  static String partner(String element, String domain, String id, String location) {
    return "<" + element + "><PartnerIdentification>"
        + (domain == null ? "" : "<domain><FreeFormText>" + domain + "</FreeFormText></domain>")
        + "<GlobalBusinessIdentifier>" + id + "</GlobalBusinessIdentifier>"
        + (location == null ? "" : "<locationID><Value>" + location + "</Value></locationID>")
        + "</PartnerIdentification></" + element + ">";
  }

  static String header(String receiver, String sender) {
    return "<DeliveryHeader>"
        + "<isSecureTransportRequired><AffirmationIndicator>No</AffirmationIndicator></isSecureTransportRequired>"
        + "<messageDateTime><DateTimeStamp>20240102T030405.000Z</DateTimeStamp></messageDateTime>"
        + receiver + sender
        + "<messageTrackingID><InstanceIdentifier>track-9</InstanceIdentifier></messageTrackingID>"
        + "</DeliveryHeader>";
  }

  /**
   * The name must match a declared field of type TextField, otherwise reflection throws.
   */
  static String field(DeliveryHeader h, String name) throws Exception {
    Field f = DeliveryHeader.class.getDeclaredField(name);
    f.setAccessible(true);
    return ((TextField) f.get(h)).getContent();
  }

  @Test
  void buildThenRead() throws Exception {
    DeliveryHeader h = new DeliveryHeader(null);
    // A new header is not dirty, and it starts with secureTransport "Yes" and receiverDomain
    // "DUNS".
    assertFalse(h.isDirty());
    assertEquals("Yes", field(h, "secureTransport"));
    assertEquals("DUNS", field(h, "receiverDomain"));
    h.setReceiverId("123456789");
    h.setTrackingId("built-1");
    // The setters mark the header dirty.
    assertTrue(h.isDirty());
    assertEquals("123456789", field(h, "receiverId"));

    h.parse(header(partner("messageReceiverIdentification", "DUNS", "111111111", "Receiver Inc"),
        partner("messageSenderIdentification", null, "222222222", "Sender Inc")));
    // Parsing clears the dirty flag.
    assertFalse(h.isDirty());
    assertEquals("No", field(h, "secureTransport"));
    assertEquals("20240102T030405.000Z", field(h, "messageDateTime"));
    assertEquals("111111111", field(h, "receiverId"));
    assertEquals("Receiver Inc", field(h, "receiverName"));
    // The sender had no domain element and still reads DUNS.
    assertEquals("DUNS", field(h, "senderDomain"));
    assertEquals("222222222", field(h, "senderId"));
    assertEquals("Sender Inc", field(h, "senderName"));
    assertEquals("track-9", field(h, "trackingId"));
  }

  @Test
  void partnerDomainsAndMissingElements() throws Exception {
    DeliveryHeader h = new DeliveryHeader(null);
    Asn1Exception ex = assertThrows(Asn1Exception.class, () -> h.parse(header(
        partner("messageReceiverIdentification", "GLN", "1", null), partner("messageSenderIdentification", "DUNS", "2", null))));
    // GLN is refused with code 3008, and the message names whether the receiver or the sender
    // domain was at fault.
    assertEquals(3008, ex.getCode());
    assertEquals("Unknown value for message receiver domain.", ex.getMessage());
    ex = assertThrows(Asn1Exception.class, () -> h.parse(header(
        partner("messageReceiverIdentification", "DUNS", "1", null), partner("messageSenderIdentification", "GLN", "2", null))));
    assertEquals("Unknown value for message sender domain.", ex.getMessage());

    // no locationID: the name keeps what it had
    h.setReceiverName("kept");
    h.parse(header(partner("messageReceiverIdentification", "DUNS", "1", null), partner("messageSenderIdentification", "DUNS", "2", null)));
    // With no locationID the receiver name set before the parse is not cleared.
    assertEquals("kept", field(h, "receiverName"));

    // A header missing its children, or one left unclosed, is refused.
    assertThrows(Asn1Exception.class, () -> h.parse("<DeliveryHeader/>"));
    assertThrows(Asn1Exception.class, () -> h.parse("<DeliveryHeader>"));
  }
}
