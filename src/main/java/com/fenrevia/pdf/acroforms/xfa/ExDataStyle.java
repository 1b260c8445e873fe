/*
 * Holds the text style for one run of content: font family, size, weight, color, spacing,
 * alignment, margins, box and text. It starts from an XFontInfo, update refines it with
 * "name:value" pieces, and getFontInfo turns it back into an XFontInfo. substitute gives a fresh
 * style that keeps the font and alignment but not the margins, box or content.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.awt.Font;

import org.jpedal.color.PdfColor;

public class ExDataStyle {
  
  /**
   * update compares each constant with String.hashCode() of a trimmed, lowercased property name;
   * switch cases need compile-time constants.
   */
  private static final int CSS_FONTFAMILY = 108532386;
  private static final int CSS_FONTSIZE = -1586082113;
  private static final int CSS_FONTWEIGHT = 598800822;
  private static final int CSS_COLOR = 94842723;
  private static final int CSS_LETTERSPACING = -1988401764;
  private static final int CSS_LINEHEIGHT = -1215680224;
  private static final int CSS_MARGINLEFT = 941004998;
  private static final int CSS_MARGINRIGHT = -887955139;
  private static final int CSS_MARGINTOP = 1970025654;
  private static final int CSS_MARGINBOTTOM = 2086035242;
  private static final int CSS_TEXTALIGN = 746232421;
  
  private String family = "Arial";
  /** size of the font */
  public int size;
  /** weight of the font */
  private int weight = 0;
  /** color of the font */
  public PdfColor color = new PdfColor(0, 0, 0);
  /** letter spacing (kerning) */
  private int letterSpacing;
  /** line height (leading) */
  private int lineHeight;

  /**
   * Indexed top, right, bottom, left, as update writes them; each entry is in whole points and
   * stays 0 until a margin piece sets it.
   */
  public final int[] margins = new int[4];
  /** hash code of "left" */
  public int textAlign = 3317767;
  public XRect rect = new XRect();
  public String content = "";
  
  /**
   * The posture of info is not kept, and letter spacing, line height, margins and alignment keep
   * their defaults.
   */
  public ExDataStyle(final XFontInfo info){
    family = info.getTypeFace();
    size = info.getSize();
    weight = info.getWeight();
    color = info.getColor();
  }


  /**
   * Applies "name:value" pairs separated by ";" over the current values, and ignores names not
   * listed. Null or empty input changes nothing, and a piece without a colon is skipped.
   */
  public void update(final String styleString){
    
    if(styleString == null || styleString.isEmpty()){
      return;
    }
    final String[] styles = styleString.split(";");
    
    for(final String s : styles){
      final String[] temp = s.split(":");
      if(temp.length < 2){
        continue;
      }
      // Names are trimmed and lowercased; values are trimmed.
      final String attr = temp[0].trim().toLowerCase();
      final String value = temp[1].trim();
      
      // attributes are matched by the hash code of their css name
      switch(attr.hashCode()){
        case CSS_FONTFAMILY:
          family = value;
        break;

        case CSS_LETTERSPACING:
          // Length values go through XFAUtils.convertToPoints and are rounded to the nearest
          // point, so a converted 10.6 is stored as 11 and 10.4 as 10.
          final double ls = Math.round(XFAUtils.convertToPoints(value));
          letterSpacing = (int)ls;
        break;
        
        case CSS_FONTSIZE:
          final double fs = Math.round(XFAUtils.convertToPoints(value));
          size = (int)fs;
        break;
        
        case CSS_LINEHEIGHT:
          lineHeight = (int) Math.round(XFAUtils.convertToPoints(value));
        break;
        
        case CSS_FONTWEIGHT:
          // Any other value leaves weight unchanged; the value is matched case-sensitively even
          // though the name was lowercased.
          switch(value){
            case "bold":
              weight = Font.BOLD;
              break;

            case "normal":
              weight = Font.PLAIN;
              break;

            case "italic":
              weight = Font.ITALIC;
              break;
          }
        break;
        
        case CSS_TEXTALIGN:
          // Only center and right change textAlign, to the same codes XFAStyle uses; any other
          // value keeps the current code, which starts as the one for left.
          switch(value){
            case "center":
              textAlign = -1364013995;
              break;
            
            case "right":
              textAlign = 108511772;
              break;
          }
        break; 
        
       
        case CSS_COLOR:
          color = XFAUtils.getPdfColorFromStyle(value);
        break;
        
        case CSS_MARGINTOP:
          margins[0] = (int) Math.round(XFAUtils.convertToPoints(value));
        break;
        
        case CSS_MARGINRIGHT:
          margins[1] = (int) Math.round(XFAUtils.convertToPoints(value));
          break;
        case CSS_MARGINBOTTOM:
          margins[2] = (int) Math.round(XFAUtils.convertToPoints(value));
          break;
          
        case CSS_MARGINLEFT:
          margins[3] = (int) Math.round(XFAUtils.convertToPoints(value));
          break;
        
      }
    }
  }

  /**
   * Creates a copy holding the font and alignment values of this style
   */
  public ExDataStyle substitute() {
    // Built through the private constructor, so margins start at zero, rect is a new XRect and
    // content is empty; color refers to the same PdfColor object.
    final ExDataStyle ex = new ExDataStyle();
    ex.family = family;
    ex.letterSpacing = letterSpacing;
    ex.size = size;
    ex.weight = weight;
    ex.color = color;
    ex.lineHeight = lineHeight;
    ex.textAlign = textAlign;
    return ex;
  }
  
  private ExDataStyle(){
    
  }
  
  /**
   * Posture stays plain from the no-arg constructor, and letter spacing, line height and alignment
   * are not carried; setTypeFace also drops single quotes from the family.
   */
  public XFontInfo getFontInfo(){
    final XFontInfo info = new XFontInfo();
    info.setColor(color);
    info.setSize(size);
    info.setTypeFace(family);
    info.setWeight(weight);
    return info;
  }
  
}
