/*
 * Holds the fields of a delivery header message and fills them from the document. The constructor
 * runs initialize, which sets defaults (secure transport on, both domains "DUNS", all other text
 * empty) and then marks the message clean. readFields walks fixed paths in order: the
 * secure-transport flag, the timestamp, the receiver, the sender and the tracking id. It stops
 * with error 3008 when the receiver or sender domain is anything but DUNS.
 */
package DravoDor;

public class DeliveryHeader extends XmlMessage {
   private TextField messageType = new TextField();
   private TextField secureTransport = new TextField();
   private TextField messageDateTime = new TextField();
   private TextField receiverDomain = new TextField();
   private TextField receiverId = new TextField();
   private TextField receiverName = new TextField();
   private TextField senderDomain = new TextField();
   private TextField senderId = new TextField();
   private TextField senderName = new TextField();
   private TextField trackingId = new TextField();
   private boolean valid = true;

   public DeliveryHeader(Object context) {
      super(context, "Delivery");
      this.initialize();
   }

   protected void initialize() {
      try {
         this.setSecureTransport(true);
         this.setMessageDateTime("");
         this.setReceiverDomain("DUNS");
         this.setReceiverId("");
         this.setReceiverName("");
         this.setSenderDomain("DUNS");
         this.setSenderId("");
         this.setSenderName("");
         this.setTrackingId("");
      } catch (Asn1Exception ex) {
      } finally {
         // Placed in finally so the message is marked clean even when a setter throws, leaving the
         // defaults unmarked as changes.
         super.markClean();
      }

   }

   @Override
   protected void readFields() throws Asn1Exception {
      this.readValue(this.secureTransport, "/DeliveryHeader/isSecureTransportRequired/AffirmationIndicator", true);
      this.readValue(this.messageDateTime, "/DeliveryHeader/messageDateTime/DateTimeStamp", "../..", true);
      this.addPartner("messageReceiverIdentification", this.receiverDomain, this.receiverId, this.receiverName);
      // The receiver domain is checked before the sender is read, so a bad receiver stops reading
      // at that point.
      if (!this.receiverDomain.contentEquals("DUNS")) {
         throw new Asn1Exception(3008, "Unknown value for message receiver domain.");
      } else {
         this.addPartner("messageSenderIdentification", this.senderDomain, this.senderId, this.senderName);
         if (!this.senderDomain.contentEquals("DUNS")) {
            throw new Asn1Exception(3008, "Unknown value for message sender domain.");
         } else {
            this.readValue(this.trackingId, "/DeliveryHeader/messageTrackingID/InstanceIdentifier", true);
         }
      }
   }

   /**
    * Enters the partner's PartnerIdentification element, which must exist, and reads the optional
    * domain, the identifier and the optional location name. It then climbs two levels back, so the
    * next partner path resolves from the same place as this one.
    */
   private void addPartner(String path, TextField domain, TextField id, TextField name) throws Asn1Exception {
      this.moveTo(path + "/PartnerIdentification", true);
      if (this.moveTo("domain", false)) {
         this.readValue(domain, "FreeFormText/", "../..", true);
      } else {
         // A missing domain element counts as DUNS, which then passes the domain check in
         // readFields.
         domain.setContent("DUNS");
      }

      this.readValue(id, "GlobalBusinessIdentifier", "..", true);
      // The location name is optional. When it is found, the cursor is moved back up the two
      // levels it went down.
      if (this.moveTo("locationID/Value", false)) {
         name.setContent(this.currentText());
         this.moveTo("../..", true);
      }

      this.moveTo("../..", true);
   }

   public void setMessageType(String value) {
      this.setField(this.messageType, value);
   }

   public void setValid(boolean flag) {
      this.valid = flag;
   }

   public void setSecureTransport(boolean value) throws Asn1Exception {
      this.setField(this.secureTransport, value);
   }

   public void setMessageDateTime(String value) throws Asn1Exception {
      this.setField(this.messageDateTime, value);
   }

   public void setReceiverId(String value) throws Asn1Exception {
      this.setField(this.receiverId, value);
   }

   public void setReceiverName(String value) throws Asn1Exception {
      this.setField(this.receiverName, value);
   }

   public void setReceiverDomain(String value) throws Asn1Exception {
      this.setField(this.receiverDomain, value);
   }

   public void setSenderDomain(String value) throws Asn1Exception {
      this.setField(this.senderDomain, value);
   }

   public void setSenderId(String value) throws Asn1Exception {
      this.setField(this.senderId, value);
   }

   public void setSenderName(String value) throws Asn1Exception {
      this.setField(this.senderName, value);
   }

   public void setTrackingId(String value) throws Asn1Exception {
      this.setField(this.trackingId, value);
   }
}
