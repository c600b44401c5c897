/*
 * Builds SOAP envelopes for user attribute operations (begin and commit verification, listing,
 * create, update and delete), posts each one through ServiceTask.post to the same service path,
 * and turns the XML reply into a Record, a ContactAttributeList or an int. Each public method puts
 * the session key in the SecurityHeader, runs every caller value through escapeXml, and passes the
 * reply reader to its matching private parser. A parser returns null (0 for delete) when
 * TextUtil.checkSoapFault flags the body. The caller then calls AuthManager.refreshSession and
 * calls itself again with AuthManager.userAuth.sessionKey. The parsers share attributeTypes to
 * fill Record.note.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import main.ServiceTask;
import main.TextUtil;

public final class AttributeSoapClient {
  /**
   * Maps an attribute type id to its field group; every parser uses it to fill the note field,
   * and the list parser drops types that map to null.
   */
  private static ProfileFields attributeTypes = new ProfileFields();

  /**
   * This function posts a request to commit the verification of a user attribute
   * The session is refreshed and the request repeated when the response reports a fault
   */
  public static Record commitVerification(String sessionKey, Record record, String verificationCode) throws Exception {
    // The catch rewraps any failure as a plain Exception carrying only the message, so callers do
    // not see the original exception type.
    try {
      // Stays null until the parser returns; on a fault it is replaced by whatever the recursive
      // retry returns.
      Record data = null;

      StringBuffer request = new StringBuffer();
      request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
      request.append("<soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>");
      // Each caller value is escaped, so a session key or code containing & or < becomes an entity
      // instead of breaking the envelope.
      request.append(escapeXml(sessionKey));
      request.append("</SessionKey></SecurityHeader></soap:Header>");
      request.append("<soap:Body>");
      request.append("<CommitUserAttributeVerification xmlns=\"Wallet.Interaction11.WebService\">");
      request.append("<UserAttributeId>");
      // record.name carries the attribute id here; the parsers fill that same field from the
      // reply's UserAttributeId.
      request.append(escapeXml(record.name));
      request.append("</UserAttributeId>");
      request.append("<VerificationCode>");
      request.append(escapeXml(verificationCode));
      request.append("</VerificationCode>");
      request.append("</CommitUserAttributeVerification></soap:Body>");
      request.append("</soap:Envelope>");

      // The arguments are the finished envelope, an action string in namespace/operation form, and
      // the service path; every operation in this class posts to that same path.
      InputStreamReader in = ServiceTask.post(request.toString(), "Wallet.Interaction11.WebService/CommitUserAttributeVerification", "/11/InteractionService.asmx");

      // A null result is the fault signal. The recursive call repeats the whole build, post and
      // parse cycle, including this check, with the refreshed key.
      if( (data = parseCommitVerification(in)) == null) {
        // This must run before the retry, because the retry reads the key from
        // AuthManager.userAuth.sessionKey rather than reusing the sessionKey argument.
        AuthManager.refreshSession();
        data = commitVerification(AuthManager.userAuth.sessionKey, record, verificationCode);
      }

      return data;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Sends only the attribute id from record.name and returns the attribute as the reply describes
   * it, including verificationState. commitVerification takes the same record plus the
   * verification code.
   */
  public static Record beginVerification(String sessionKey, Record record) throws Exception {
    try {
      Record data = null;

      StringBuffer request = new StringBuffer();
      request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
      request.append("<soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>");
      request.append(escapeXml(sessionKey));
      request.append("</SessionKey></SecurityHeader></soap:Header>");
      request.append("<soap:Body>");
      request.append("<BeginUserAttributeVerification xmlns=\"Wallet.Interaction11.WebService\">");
      request.append("<UserAttributeId>");
      request.append(escapeXml(record.name));
      request.append("</UserAttributeId>");
      request.append("</BeginUserAttributeVerification></soap:Body>");
      request.append("</soap:Envelope>");

      InputStreamReader in = ServiceTask.post(request.toString(), "Wallet.Interaction11.WebService/BeginUserAttributeVerification", "/11/InteractionService.asmx");

      // Same fault handling as commitVerification: null from the parser triggers a session refresh
      // and a full retry.
      if( (data = parseBeginVerification(in)) == null) {
        AuthManager.refreshSession();
        data = beginVerification(AuthManager.userAuth.sessionKey, record);
      }

      return data;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  /**
  * This method requests the attributes of a user
  *
  * The session is refreshed and the request repeated when the response reports a fault
  */
  public static ContactAttributeList getUserAttributes(String sessionKey, String userId, String cultureId) throws Exception {
    try {
      ContactAttributeList data = null;

      StringBuffer request = new StringBuffer();
      request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
      request.append("<soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>");
      request.append(escapeXml(sessionKey));
      request.append("</SessionKey></SecurityHeader></soap:Header>");
      request.append("<soap:Body>");
      request.append("<GetUserAttributes xmlns=\"Wallet.Interaction11.WebService\">");
      request.append("<UserId>");
      // Only userId goes into the envelope; cultureId is never sent and is used only by the parser
      // to resolve Location values.
      request.append(escapeXml(userId));
      request.append("</UserId></GetUserAttributes></soap:Body>");
      request.append("</soap:Envelope>");

      InputStreamReader in = ServiceTask.post(request.toString(), "Wallet.Interaction11.WebService/GetUserAttributes", "/11/InteractionService.asmx");

      // A successful reply with no attribute children gives an empty list, not null, so only a
      // fault leads to the refresh and retry.
      if( (data = parseAttributeList(in, cultureId)) == null) {
        AuthManager.refreshSession();
        data = getUserAttributes(AuthManager.userAuth.sessionKey, userId, cultureId);
      }

      return data;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  /**
  * This method creates new user attribute
  * The session is refreshed and the request repeated when the response reports a fault
  */
  public static Record createAttribute(String sessionKey, Record record) throws Exception {
    Record data = null;

    // Both optional fragments default to empty strings, so when a field is null its element is
    // left out of the request entirely.
    String comment = "";
    String visibility = "";

    // record.comment is sent as the attribute's comment.
    if(record.comment != null) {
      comment = "<Comment>" + escapeXml(record.comment) + "</Comment>";
    }
    if(record.visibility != null) {
      visibility = "<VisibilityTypeId>" + escapeXml(record.visibility) + "</VisibilityTypeId>";
    }

    try {
      // The body is written in this order: type id, optional visibility, value, optional comment.
      StringBuffer requestBody = new StringBuffer();

      requestBody.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      requestBody.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
      requestBody.append("<soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>");
      requestBody.append(escapeXml(sessionKey));
      requestBody.append("</SessionKey></SecurityHeader></soap:Header>");
      requestBody.append("<soap:Body>");
      requestBody.append("<CreateUserAttribute xmlns=\"Wallet.Interaction11.WebService\">");
      requestBody.append("<UserAttributeTypeId>");
      // For a create, record.label supplies the attribute type id; no attribute id is sent, unlike
      // update and delete, which identify the target by record.name.
      requestBody.append(escapeXml(record.label));
      requestBody.append("</UserAttributeTypeId>");
      requestBody.append(visibility);
      requestBody.append("<Value>");
      requestBody.append(escapeXml(record.value));
      requestBody.append("</Value>");
      requestBody.append(comment);
      requestBody.append("</CreateUserAttribute></soap:Body>");
      requestBody.append("</soap:Envelope>");

      InputStreamReader in = ServiceTask.post(requestBody.toString(), "Wallet.Interaction11.WebService/CreateUserAttribute", "/11/InteractionService.asmx");

      // The returned record is built from the reply, so its name comes from the reply's
      // UserAttributeId, which this request never carried.
      if( (data = parseCreateAttribute(in)) == null) {
        AuthManager.refreshSession();
        data = createAttribute(AuthManager.userAuth.sessionKey, record);
      }

      return data;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  /**
  * This method updates user attribute
  * The session is refreshed and the request repeated when the response reports a fault
  */
  public static Record updateAttribute(String sessionKey, Record record) throws Exception {
    Record data = null;
    String comment = "";
    // Unlike createAttribute, an update always sends a visibility, falling back to None when
    // record.visibility is null.
    String visibility = "<VisibilityTypeId>None</VisibilityTypeId>";

    if(record.comment != null) {
      comment = "<Comment>" + escapeXml(record.comment) + "</Comment>";
    }
    if(record.visibility != null) {
      visibility = "<VisibilityTypeId>" + escapeXml(record.visibility) + "</VisibilityTypeId>";
    }

    try {
      StringBuffer requestBody = new StringBuffer();

      requestBody.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      requestBody.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
      requestBody.append("<soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>");
      requestBody.append(escapeXml(sessionKey));
      requestBody.append("</SessionKey></SecurityHeader></soap:Header>");
      requestBody.append("<soap:Body>");
      requestBody.append("<UpdateUserAttribute xmlns=\"Wallet.Interaction11.WebService\">");
      requestBody.append("<UserAttributeId>");
      // The attribute is addressed by its id in record.name. Its type is not sent, so an update
      // cannot change the type.
      requestBody.append(escapeXml(record.name));
      requestBody.append("</UserAttributeId>");
      requestBody.append(visibility);
      requestBody.append("<Value>");
      requestBody.append(escapeXml(record.value));
      requestBody.append("</Value>");
      requestBody.append(comment);
      requestBody.append("</UpdateUserAttribute></soap:Body>");
      requestBody.append("</soap:Envelope>");

      InputStreamReader in = ServiceTask.post(requestBody.toString(), "Wallet.Interaction11.WebService/UpdateUserAttribute", "/11/InteractionService.asmx");

      if( (data = parseUpdateAttribute(in)) == null) {
        AuthManager.refreshSession();
        data = updateAttribute(AuthManager.userAuth.sessionKey, record);
      }

      return data;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  /**
  * This method deletes user attribute
  * The session is refreshed and the request repeated when the response reports a fault
  */
  public static int deleteAttribute(String sessionKey, Record record) throws Exception {
    try {
      // 0 is this method's fault signal, so a result element whose value is 0 leads to the same
      // refresh and retry as a SOAP fault.
      int data = 0;

      StringBuffer requestBody = new StringBuffer();
      requestBody.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      requestBody.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
      requestBody.append("<soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>");
      requestBody.append(escapeXml(sessionKey));
      requestBody.append("</SessionKey></SecurityHeader></soap:Header>");
      requestBody.append("<soap:Body>");
      requestBody.append("<DeleteUserAttribute xmlns=\"Wallet.Interaction11.WebService\">");
      requestBody.append("<UserAttributeId>");
      requestBody.append(escapeXml(record.name));
      requestBody.append("</UserAttributeId>");
      requestBody.append("</DeleteUserAttribute> ");
      requestBody.append("</soap:Body>");
      requestBody.append("</soap:Envelope>");

      // Uses the same service path as the other operations; only the action string differs.
      InputStreamReader in = ServiceTask.post(requestBody.toString(), "Wallet.Interaction11.WebService/DeleteUserAttribute", "/11/InteractionService.asmx");

      if( (data = parseDeleteAttribute(in)) == 0) {
        AuthManager.refreshSession();
        data = deleteAttribute(AuthManager.userAuth.sessionKey, record);
      }

      return data;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  // Returns null when the response body reports a SOAP fault
  private static Record parseCommitVerification(InputStreamReader reader) throws Exception {
    // Errors from building the XmlParser are rewrapped here, while errors from parse() itself
    // propagate unchanged to the public method's catch.
    Record data = null;
    XmlParser parser;
    try {
      parser = new XmlParser(reader);
    } catch (XmlParseException ex) {
      // For XmlParseException the detail text, not the message, becomes the new message.
      throw new Exception(ex.getDetail());
    } catch (Throwable ex) {
      throw new Exception(ex.getMessage());
    }
    XmlElement xmlelement = parser.parse();

    // The result element is read only when checkSoapFault returns false; otherwise data stays
    // null, which the caller treats as a fault.
    if(!TextUtil.checkSoapFault(xmlelement.getChild("soap:Body"), "CommitUserAttributeVerificationResponse")) {
      // The getChild chain expects each element to be present; the first getChild call is not
      // inside the inner try.
      XmlElement element = xmlelement.getChild("soap:Body").getChild("CommitUserAttributeVerificationResponse").getChild("CommitUserAttributeVerificationResult");
      try {
        data = new Record();
        data.name = element.getAttribute("UserAttributeId").getValue();
        data.label = element.getAttribute("UserAttributeTypeId").getValue();
        data.visibility = element.getAttribute("VisibilityTypeId").getValue();
        // enabled becomes true only when IsReadonly is exactly the string "true"; "True", "1" or
        // any other value leaves it false.
        data.enabled = false;

        if(element.getAttribute("IsReadonly").getValue().equals("true")) {
          data.enabled = true;
        }

        data.verificationState = element.getAttribute("VerificationState").getValue();
        data.value = element.getAttribute("Value").getValue();
        // Comment is optional: any failure reading it is swallowed and leaves comment null, while
        // a missing required attribute falls through to the outer catch.
        try {
          data.comment = element.getAttribute("Comment").getValue();
        } catch(Throwable tr) { }
        // A type without a field group leaves note null here; single records are still
        // returned, unlike in the list parser.
        data.note = attributeTypes.getValue(element.getAttribute("UserAttributeTypeId").getValue());
      } catch (Throwable tr) {
        // A malformed result ends in an exception rather than null, so it reaches the caller
        // without a session refresh or retry.
        throw new Exception("Commit atribute error " + tr.getMessage());
      }
    }
    return data;

  }

  /**
   * Reads the begin-verification result element with the same field mapping as
   * parseCommitVerification; no Avatar or Location payload is loaded.
   */
  private static Record parseBeginVerification(InputStreamReader reader) throws Exception {
    Record data = null;
    XmlParser parser;
    try {
      parser = new XmlParser(reader);
    } catch (XmlParseException ex) {
      throw new Exception(ex.getDetail());
    } catch (Throwable ex) {
      throw new Exception(ex.getMessage());
    }
    XmlElement xmlelement = parser.parse();

    if(!TextUtil.checkSoapFault(xmlelement.getChild("soap:Body"), "BeginUserAttributeVerificationResponse")) {
      XmlElement element = xmlelement.getChild("soap:Body").getChild("BeginUserAttributeVerificationResponse").getChild("BeginUserAttributeVerificationResult");
      try {
        data = new Record();
        data.name = element.getAttribute("UserAttributeId").getValue();
        data.label = element.getAttribute("UserAttributeTypeId").getValue();
        data.visibility = element.getAttribute("VisibilityTypeId").getValue();
        data.enabled = false;

        if(element.getAttribute("IsReadonly").getValue().equals("true")) {
          data.enabled = true;
        }

        data.verificationState = element.getAttribute("VerificationState").getValue();
        data.value = element.getAttribute("Value").getValue();
        try {
          data.comment = element.getAttribute("Comment").getValue();
        } catch(Throwable tr) { }
        data.note = attributeTypes.getValue(element.getAttribute("UserAttributeTypeId").getValue());
      } catch (Throwable tr) {
        // Each parser adds its own message prefix, which shows which operation's reply could not
        // be read.
        throw new Exception("Begin verification error " + tr.getMessage());
      }
    }
    return data;
  }

  /**
   * Same field mapping as the verification parsers, plus a payload loaded for Avatar and Location
   * types.
   */
  private static Record parseUpdateAttribute(InputStreamReader reader) throws Exception {
    Record data = null;

    XmlParser parser;
    try {
      parser = new XmlParser(reader);
    } catch (XmlParseException ex) {
      throw new Exception(ex.getDetail());
    } catch (Throwable ex) {
      throw new Exception(ex.getMessage());
    }
    XmlElement xmlelement = parser.parse();

    if(!TextUtil.checkSoapFault(xmlelement.getChild("soap:Body"), "UpdateUserAttributeResponse")) {
      XmlElement element = xmlelement.getChild("soap:Body").getChild("UpdateUserAttributeResponse").getChild("UpdateUserAttributeResult");
      try {
        data = new Record();
        data.name = element.getAttribute("UserAttributeId").getValue();
        data.label = element.getAttribute("UserAttributeTypeId").getValue();
        data.visibility = element.getAttribute("VisibilityTypeId").getValue();
        data.enabled = false;

        if(element.getAttribute("IsReadonly").getValue().equals("true")) {
          data.enabled = true;
        }

        data.verificationState = element.getAttribute("VerificationState").getValue();
        data.value = element.getAttribute("Value").getValue();
        try {
          data.comment = element.getAttribute("Comment").getValue();
        } catch(Throwable tr) { }

        // Here label holds the type id. For Avatar, the value is passed to ServiceTask.fetchImage.
        // A failure there is only printed, which leaves payload unset, and the updated record is
        // still returned.
        if(data.label.equals("Avatar")) {
          try {
            data.payload = ServiceTask.fetchImage(data.value);
          } catch(Exception ex) {
            ex.printStackTrace();
          }
        }

        // Location values are resolved with the fixed locale "RU-ru", not the caller's culture id
        // used by getUserAttributes.
        if(data.label.equals("Location")) {
          // getLocation is not guarded locally, so a failure there ends up in the outer catch and
          // the whole update reply is rejected.
          data.payload = CallEntry.getLocation(AuthManager.userAuth.sessionKey, "RU-ru", data.value);
        }

        data.note = attributeTypes.getValue(element.getAttribute("UserAttributeTypeId").getValue());
      } catch (Throwable tr) {
        throw new Exception("Update attribute error " + tr.getMessage());
      }
    }
    return data;
  }

  /**
   * Reads only the integer content of the result element; no attribute fields are read and
   * attributeTypes is not used.
   */
  private static int parseDeleteAttribute(InputStreamReader reader) throws Exception {
    int data = 0;

    XmlParser parser;
    try {
      parser = new XmlParser(reader);
    } catch (XmlParseException ex) {
      throw new Exception(ex.getDetail());
    } catch (Throwable ex) {
      throw new Exception(ex.getMessage());
    }
    XmlElement xmlelement = parser.parse();

    if(!TextUtil.checkSoapFault(xmlelement.getChild("soap:Body"), "DeleteUserAttributeResponse")) {
      XmlElement element = xmlelement.getChild("soap:Body").getChild("DeleteUserAttributeResponse").getChild("DeleteUserAttributeResult");
      data = element.getIntValue();
    }
    return data;
  }

  /**
   * Same mapping and Avatar and Location payload handling as parseUpdateAttribute; only the
   * response element names and the error prefix differ.
   */
  private static Record parseCreateAttribute(InputStreamReader reader) throws Exception {
    Record data = null;

    XmlParser parser;
    try {
      parser = new XmlParser(reader);
    } catch (XmlParseException ex) {
      throw new Exception(ex.getDetail());
    } catch (Throwable ex) {
      throw new Exception(ex.getMessage());
    }
    XmlElement xmlelement = parser.parse();

    if(!TextUtil.checkSoapFault(xmlelement.getChild("soap:Body"), "CreateUserAttributeResponse")) {
      XmlElement element = xmlelement.getChild("soap:Body").getChild("CreateUserAttributeResponse").getChild("CreateUserAttributeResult");
      try {
        data = new Record();
        data.name = element.getAttribute("UserAttributeId").getValue();
        data.label = element.getAttribute("UserAttributeTypeId").getValue();
        data.visibility = element.getAttribute("VisibilityTypeId").getValue();
        data.enabled = false;

        if(element.getAttribute("IsReadonly").getValue().equals("true")) {
          data.enabled = true;
        }

        data.verificationState = element.getAttribute("VerificationState").getValue();
        data.value = element.getAttribute("Value").getValue();
        try {
          data.comment = element.getAttribute("Comment").getValue();
        } catch(Throwable tr) { }

        if(data.label.equals("Avatar")) {
          try {
            data.payload = ServiceTask.fetchImage(data.value);
          } catch(Exception ex) {
            ex.printStackTrace();
          }
        }

        if(data.label.equals("Location")) {
          // As in the update parser, the fixed locale "RU-ru" is used here instead of a caller
          // culture id.
          data.payload = CallEntry.getLocation(AuthManager.userAuth.sessionKey, "RU-ru", data.value);
        }

        data.note = attributeTypes.getValue(element.getAttribute("UserAttributeTypeId").getValue());
      } catch (Throwable tr) {
        throw new Exception("Create attribure error " + tr.getMessage());
      }
    }
    return data;
  }

  /**
   * Each child of the result element becomes one Record. Types that attributeTypes maps to null
   * are dropped, and every other child is added in document order.
   */
  private static ContactAttributeList parseAttributeList(InputStreamReader reader, String cultureId) throws Exception {
    ContactAttributeList data = null;

    XmlParser parser;
    try {
      parser = new XmlParser(reader);
    } catch (XmlParseException ex) {
      throw new Exception(ex.getDetail());
    } catch (Throwable ex) {
      throw new Exception(ex.getMessage());
    }
    XmlElement xmlelement = parser.parse();

    if(!TextUtil.checkSoapFault(xmlelement.getChild("soap:Body"), "GetUserAttributesResponse")) {
      // xmlelement is reassigned to the result element, whose direct children are the individual
      // attributes.
      xmlelement = xmlelement.getChild("soap:Body").getChild("GetUserAttributesResponse").getChild("GetUserAttributesResult");
      try {
        Record attribute = null;
        // A successful reply starts from an empty list, so the caller's null check fires only on a
        // fault.
        data = new ContactAttributeList(0);
        Enumeration<XmlElement> en = xmlelement.getChildren().elements();
        while(en.hasMoreElements()) {
          XmlElement element = en.nextElement();
          String id = element.getAttribute("UserAttributeId").getValue();
          String type = element.getAttribute("UserAttributeTypeId").getValue();
          String kind = element.getAttribute("VisibilityTypeId").getValue();
          String status = element.getAttribute("VerificationState").getValue();
          attribute = new Record();

          boolean enabled = false;

          // Same readonly rule as the single-record parsers: only the exact string "true" sets
          // enabled.
          if(element.getAttribute("IsReadonly").getValue().equals("true")) {
            enabled = true;
          }

          String target = element.getAttribute("Value").getValue();
          String path = null;

          try {
            path = element.getAttribute("Comment").getValue();
          } catch(Throwable tr) { }

          if(type.equals("CardPAN")) {
            // Keeps the last two characters behind eight asterisks, for example "4111111111111111"
            // becomes "********11". For the one-character value "7", the max() clamps the start
            // index from -1 to 0, giving "********7". The masked text is what gets stored in
            // value.
            target = "********" + target.substring(Math.max(target.length() - 2, 0), target.length());
          }

          if(type.equals("Avatar")) {
            // Unlike the update and create parsers, a fetchImage failure here is not caught per
            // item, so one failing avatar discards the whole list.
            attribute.payload = ServiceTask.fetchImage(target);
          }

          if(type.equals("Location")) {
            // cultureId is passed through unchanged to location resolution.
            attribute.payload = CallEntry.getLocation(AuthManager.userAuth.sessionKey, cultureId, target);
          }

          // The note is looked up before the record is filled so that it can also decide whether
          // the record is kept.
          String note = attributeTypes.getValue(type);
          attribute.name = id;
          attribute.comment = path;
          attribute.note = note;
          attribute.enabled = enabled;
          attribute.label = type;
          attribute.value = target;
          attribute.verificationState = status;
          attribute.visibility = kind;

          // Attributes of a type without a field group are skipped
          if(note != null) {
            data.add(attribute);
          }
        }
      } catch (Throwable tr) {
        // A failure on any single child throws away the records already collected, and the caller
        // gets an exception instead of a partial list.
        throw new Exception("Attribute list parse error " + tr.getMessage());
      }
    }
    return data;
  }

  // Escapes markup characters so that a value cannot alter the structure of the request
  private static String escapeXml(String value) {
    // Null passes through as null, and the callers append that result directly.
    if(value == null) {
      return null;
    }
    // The capacity matches the input length; each escape adds characters, and the buffer grows as
    // needed, for example "a<b" becomes "a&lt;b".
    StringBuffer out = new StringBuffer(value.length());
    for(int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch(c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        // Quotes and apostrophes are escaped too, which element text does not strictly need, so
        // the same output would also be valid inside an attribute value.
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
