/*
 * Evaluates a JSON rule tree against an event made of a name and string attributes. checkCondition
 * treats an object with an operator key as a group and calls itself on each rule, stopping at the
 * first false under AND or the first true under OR. Any other object is a leaf whose condition,
 * field and data are read and handed to validateCondition. validateCondition looks up the field's
 * value on the event and compares it to the data, first as numbers and, when parsing fails, as
 * text. Malformed rules raise JSONException.
 */
package com.veldavik.parser;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition
{

  // Event whose name and attributes are checked against the conditions.
  public static class  EventMsg {
    public String name = null;
    public Map<String, String>  attributes = null;

    public EventMsg(String pName, Map<String, String> pAttrs) {
      name = pName;
      attributes = pAttrs;
    }

    @Override
    public String toString() {
      // The result begins with Object's class-and-hash text, then the name and a space, then the
      // attribute map; an event "buy" with {level=3} ends in "buy {level=3}".
      String rtn = super.toString();
      if(name != null) rtn += name + " ";
      if(attributes != null) rtn += attributes.toString();
      return rtn;
    }
  }

  // Conditions are given as JSON in these formats:
  //
  // Simple case
  // {
  //   "condition":"<Binary Operator>",
  //   "field":"<field or context attribute>",
  //   "data":"in app data value"
  // }
  //
  // Array case
  // {
  //   "condition":"<in or notin>",
  //   "field":"<field or context attribute>",
  //   "data":[
  //     "in app data value",
  //     "in app data value",
  //   ]
  // }
  //
  // Segments
  // {
  //   "operator":"<AND or OR>",
  //   "rules":[
  //     {<Simple Case>},
  //     {<Array Case>},
  //   ]
  // }
  //
  //
  // Example:
  // {
  //   "operator":"AND",
  //   "rules":[
  //     {
  //       "condition":"in",
  //       "field":"$allAttribute",
  //       "data":[
  //         "Attr1:abcdef",
  //         "Attr1:abcd",
  //         "Attr1:xyz",
  //       ]
  //     },
  //     {
  //       "condition":"!=",
  //       "field":"$id",
  //       "data":"user-id"
  //     }
  //   ]
  // }
  final static String IAM_CONDITION_KEY_FIELD = "field";
  final static String IAM_CONDITION_KEY_CONDITION = "condition";
  final static String IAM_CONDITION_VALUE_EQUAL = "=";
  final static String IAM_CONDITION_VALUE_NOTEQUAL = "!=";
  final static String IAM_CONDITION_VALUE_GREATER = ">";
  final static String IAM_CONDITION_VALUE_NOTGREATER = "<=";
  final static String IAM_CONDITION_VALUE_LESS = "<";
  final static String IAM_CONDITION_VALUE_NOTLESS = ">=";
  final static String IAM_CONDITION_VALUE_IN = "in";
  final static String IAM_CONDITION_VALUE_NOTIN = "notin";
  final static String IAM_CONDITION_KEY_DATA = "data";

  final static String IAM_CONDITION_KEY_OPERATOR = "operator";
  final static String IAM_CONDITION_VALUE_AND = "AND";
  final static String IAM_CONDITION_VALUE_OR = "OR";
  final static String IAM_CONDITION_KEY_RULES = "rules";
  final static String IAM_EVENT_KEY_NAME = "c.name";
  final static String IAM_EVENT_KEY_NAME2 = "event";

  public Condition ()
  {
  }

  public static boolean checkCondition(EventMsg event
          , JSONObject json) throws JSONException {
    boolean rtn = false;

    if(event == null) {
      // A null event matches only a null or empty rule; with any other rule the result stays
      // false.
      if(json == null || json.length() == 0) {
        rtn = true;
      }
    } else {
      String operator = null;
      JSONArray rules = null;

      // A missing operator makes getString throw before rules is read, which leaves operator null,
      // so the object is handled as a leaf below.
      try {
        operator = json.getString( IAM_CONDITION_KEY_OPERATOR);
        rules = json.getJSONArray( IAM_CONDITION_KEY_RULES);
      }
      catch (JSONException e) {
        LogD("JSON is not the Group format." +
                " " +
                json.toString()
        );
      }
      if(operator != null) {
        if ( rules == null )
          throw new JSONException( "JSON has no the rules." );

        // An empty rules array matches under any operator, even one that is neither AND nor OR.
        if(rules.length() == 0) return true;

        // Example: OR over rules evaluating to false, true, false returns true at the second rule
        // without evaluating the third. With an unknown operator every rule is evaluated and the
        // loop ends in the exception below.
        for(int i = 0 ; i < rules.length() ; i++) {
          boolean bRtnGrp = checkCondition( event ,
                  rules.getJSONObject( i ) );
          if(operator.equalsIgnoreCase(IAM_CONDITION_VALUE_AND) ) {
            if(bRtnGrp == false) return false;
          } else if ( operator.equalsIgnoreCase( IAM_CONDITION_VALUE_OR ) ) {
            if(bRtnGrp == true) return true;
          }
        }
        // Reaching here means no rule short-circuited: under AND every rule held, and under OR
        // none did.
        if ( operator.equalsIgnoreCase( IAM_CONDITION_VALUE_AND ) ) {
          rtn = true;
        } else if ( operator.equalsIgnoreCase( IAM_CONDITION_VALUE_OR ) ) {
          rtn = false;
        } else {
          throw new JSONException( "JSON has an undefined operator." );
        }
      } else {
        String condition = null;
        String field = null;
        String data = null;
        JSONArray dataArray = null;

        // If condition or field is missing, the catch still tries the scalar data, but the check
        // below then throws.
        try {
          condition = json.getString( IAM_CONDITION_KEY_CONDITION);
          field = json.getString( IAM_CONDITION_KEY_FIELD);
          dataArray = json.getJSONArray( IAM_CONDITION_KEY_DATA);
        }
        catch (JSONException e) {
          LogD("JSON is not the DataArray format." +
                  " " +
                  json.toString()
          );

          // perhaps this data parameter is not an array. check for simple value
          try {
            // Scalar data is tried as a string, then a double, then a long; if none succeeds, data
            // stays null.
            data = json.getString( IAM_CONDITION_KEY_DATA);
          }
          catch (JSONException ee) {
            // Not a String data type. Probably a number.
            try {
              data = Double.toString( json.getDouble( IAM_CONDITION_KEY_DATA));
            }
            catch (JSONException eee) {
              // Maybe... Long?
              try {
                data = Long.toString( json.getLong( IAM_CONDITION_KEY_DATA));
              }
              catch (JSONException eeee) {
              }
            }
          }
        }

        // && binds tighter than ||, so this throws when condition or field is missing or when data
        // is neither an array nor a scalar.
        if(    condition == null
                || field == null
                || data == null && dataArray == null
        ) throw new JSONException( "JSON has no condition or field." );

        rtn = validateCondition(
                event,
                condition,
                field,
                data,
                dataArray);
      }
    }

    return rtn;
  }

  private static boolean validateCondition(EventMsg event
          , String condition
          , String field
          , String data
          , JSONArray dataArray) throws JSONException {
    boolean rtn = false;

    String val = null;

    //get the val
    if(field.equalsIgnoreCase( IAM_EVENT_KEY_NAME2 )
            || field.equalsIgnoreCase(IAM_EVENT_KEY_NAME))
    { val = event.name; }
    else {
      //remove the leading c. if found.
      if ( event.attributes != null && !event.attributes.isEmpty()) {
        // A case-sensitive "c." prefix is stripped, so "c.level" and "level" read the same
        // attribute. val stays null if attributes are null, empty or lack the key.
        String key = field.startsWith( "c." ) ? field.substring( 2 ) : field;
        val = event.attributes.get( key );
      }
    }

    // This first switch only checks the data shape: in and notin need an array, and every other
    // condition, including unknown ones, needs a scalar.
    switch (condition.toLowerCase()){
      case IAM_CONDITION_VALUE_NOTIN:
      case IAM_CONDITION_VALUE_IN:
        if(dataArray == null) throw new JSONException(
                "'in' and 'notin' need data as an array."
        );
        break;
      default:
        if(data == null)
          throw new JSONException(
                "Need data as a value"
          );
    }

    // Lowercasing lets "IN" or "NotIn" match; the symbolic operators are unaffected.
    switch (condition.toLowerCase()) {

      case IAM_CONDITION_VALUE_NOTIN:
        // A missing value yields false here, so notin does not match events that lack the
        // attribute.
        if (val == null) {
          rtn = false;
        } else {
          boolean bFound = false;
          String dataEl = "";
          // Each element is read as a string, else a double, else a long; a failure of the last
          // read propagates as JSONException.
          for(int i = 0 ; i < dataArray.length() ; i++) {
            try {
              dataEl = dataArray.getString( i);
            }
            catch (JSONException e) {
              try {
                dataEl = Double.toString( dataArray.getDouble( i));
              }
              catch (JSONException ee) {
                dataEl = Long.toString( dataArray.getLong( i));
              }
            }

            // compare as numbers first, then as text
            try {
              // Example: val "5" and element "5.0" match as doubles. For val "abc", parseDouble
              // throws, so only the case-insensitive text compare can match, where "ABC" equals
              // "abc".
              if(Double.parseDouble(val)
                      == Double.parseDouble(dataEl)) {
                bFound = true;
                break;
              }
              if(Long.parseLong(val)
                      == Long.parseLong(dataEl)) {
                bFound = true;
                break;
              }
            }
            catch(NumberFormatException e) {
            }

            if(val.equalsIgnoreCase(dataEl)) {
              bFound = true;
              break;
            }
          }
          // Nothing found means the value is outside the list, so notin holds.
          rtn = !bFound;
        }
        break;

      // Uses the same element reading and comparison as notin, but the result is not inverted; a
      // missing value again yields false.
      case IAM_CONDITION_VALUE_IN:
        if (val == null) {
          rtn = false;
        } else {
          boolean bFound = false;
          String dataEl = null;
          for(int i = 0 ; i < dataArray.length() ; i++) {
            try {
              dataEl = dataArray.getString( i );
              if ( val == null && !"null".equalsIgnoreCase( dataEl ) )
                return true;
            }
            catch (JSONException e) {
              try {
                dataEl = Double.toString( dataArray.getDouble( i));
              }
              catch (JSONException ee) {
                dataEl = Long.toString( dataArray.getLong( i));
              }
            }

            // compare as numbers first, then as text
            try {
              if(Double.parseDouble(val)
                == Double.parseDouble(dataEl)) {
                bFound = true;
                break;
              }
              if(Long.parseLong(val)
                == Long.parseLong(dataEl)) {
                bFound = true;
                break;
              }
            }
            catch(NumberFormatException e) {
            }

            if(val.equalsIgnoreCase(dataEl)) {
              bFound = true;
              break;
            }
          }
          rtn = bFound;
        }
        break;

      case IAM_CONDITION_VALUE_EQUAL:
        // A missing value equals only the data "null", in any case.
        if ( val == null && "null".equalsIgnoreCase( data ) ) {
          rtn = true;
        } else {
          try {
            // parseDouble(null) throws a NullPointerException, which is caught. "3" and "3.00"
            // return true as doubles, while "Yes" and "yes" fail to parse and fall through to the
            // case-insensitive text compare below.
            if ( Double.parseDouble( val ) == Double.parseDouble( data ) )
              return true;
            if ( Long.parseLong( val ) == Long.parseLong( data ) )
              return true;
          } catch ( NumberFormatException | NullPointerException e ) {
          }

          rtn = val != null && val.equalsIgnoreCase( data );
        }
        break;

      case IAM_CONDITION_VALUE_NOTEQUAL:
        // A missing value is unequal to any data but "null". For "null" the else branch runs,
        // parseDouble(null) throws, and the text compare yields false.
        if(val == null && !"null".equalsIgnoreCase( data ))
          rtn = true;
        else {
          try {
            // Numbers are compared as numbers, so "2" and "2.0" are equal here.
            return Double.parseDouble( val ) != Double.parseDouble( data );
          } catch ( NumberFormatException | NullPointerException e ) {
          }

          // Non-numeric values compare as text without case, so "Yes" and "yes" are not unequal.
          rtn = val != null && !val.equalsIgnoreCase( data );
          if(rtn) return rtn;
        }
        break;

      case IAM_CONDITION_VALUE_GREATER:
        // A missing value fails every ordering condition, here and in the three cases below.
        if(val == null) {
          rtn = false;
        } else {
          try {
            // Numbers are compared as numbers, so "10" > "9.5"; only a value that is no number
            // falls back to the text compare.
            Double lop = Double.parseDouble( val ), rop = Double.parseDouble( data );
            // When both parse but lop is not greater, rtn keeps its initial false.
            if ( lop > rop )
              return true;
          } catch ( NumberFormatException e ) {
            // Reached when either side is not a number. String.compareTo is case-sensitive and
            // lexicographic, so "b" > "a" holds but "10" > "9x" does not, since '1' sorts before
            // '9'.
            rtn = val != null && val.compareTo( data ) > 0;
          }
        }
        break;

      case IAM_CONDITION_VALUE_LESS:
        if(val == null) {
          rtn = false;
        }
        else {
          try {
            Double lop = Double.parseDouble( val ), rop = Double.parseDouble( data );
            // Uses the same numeric-then-text scheme as >, with the comparison reversed.
            if ( lop < rop )
              return true;
          } catch ( NumberFormatException e ) {
            rtn = val != null && val.compareTo( data ) < 0;
          }
        }
        break;

      case IAM_CONDITION_VALUE_NOTGREATER:
        if(val == null) {
          rtn = false;
        }
        else {
          try {
            Double lop = Double.parseDouble( val ), rop = Double.parseDouble( data );
            // As with >, a numeric pair that fails the test leaves rtn false, and non-numbers fall
            // back to compareTo.
            if ( lop <= rop )
              return true;
          } catch ( NumberFormatException e ) {
            rtn = val != null && val.compareTo( data ) <= 0;
          }
        }
        break;

      case IAM_CONDITION_VALUE_NOTLESS:
        if(val == null) {
          rtn = false;
        }
        else {
          try {
            Double lop = Double.parseDouble( val ), rop = Double.parseDouble( data );
            if ( lop >= rop )
              return true;
          } catch ( NumberFormatException e ) {
            rtn = val != null && val.compareTo( data ) >= 0;
          }
        }
        break;

      default:
        // An unknown condition that had scalar data is logged and does not match.
        LogD("Found not defined operator. "
                + condition
        );
        rtn = false;
    }
    return rtn;
  }

  /**
   * Debug messages go to standard output.
   */
  protected static void LogD(String msg) {
      System.out.println(msg);
  }

}
