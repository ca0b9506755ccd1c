/*
 * Holds a phone number and its name in two public mutable fields.
 */
package com.BraviMex;

public class phone
{
   public String number;
   public String name;
   
   public phone(String number, String name)
   {
      this.number = number;
      this.name = name;
   }
}
