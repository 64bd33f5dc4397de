/*
 * Chainable builder contract: each with-call returns a builder, getters read text back, and
 * appendTo writes into a StringBuilder.
 */
package DravoDor;

public interface FluentBuilder {
   FluentBuilder withTitle(String title);
   FluentBuilder withSubtitle(String subtitle);
   FluentBuilder withLength(long length);
   FluentBuilder withCode(String code);
   FluentBuilder withNote(String note);
   
   String getTitle();
   String getSubtitle();
   String getCode();
   String getNote();
   
   void appendTo(StringBuilder sb);
}
