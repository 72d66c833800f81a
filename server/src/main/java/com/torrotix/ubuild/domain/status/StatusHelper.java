package com.torrotix.ubuild.domain.status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for interpreting status colors
 */
public class StatusHelper {

    /**
     * Simple brightness calculator, determines if a color is close enough
     * to black that we'd want to put white text over it, or if a color is
     * light enough that we'd want to use black text over it.
     * 
     * Colors are formated in hex thusly #AABBCC. 
     * A = R, B = G, C= B
     * 
     * @param color
     * @return true if the color is considered to be dark.
     *         false if the color is considered to be light.
     */
    public static Boolean isDarkColor(String color) {
        boolean result = false;
        
        // Only '#' plus exactly six hex digits counts. matches() needs the whole string, so
        // "#abc", "abcdef" or a blank value all give false.
        Pattern colorFormat = Pattern.compile("#([0-9a-fA-F]{6})");
        int redColor = 0;
        int greenColor = 0;
        int blueColor = 0;
        
        double colorWeight = 0;
        
        if (!StringUtils.isBlank(color)) {
            Matcher matcher = colorFormat.matcher(color);
            boolean canMatch = matcher.matches();
            
            if (canMatch) {
                redColor = Integer.parseInt(color.substring(1, 3), 16);
                greenColor = Integer.parseInt(color.substring(3, 5), 16);
                blueColor = Integer.parseInt(color.substring(5, 7), 16);
                
                // Inverted weighted brightness. The weights sum to 0.95, so white scores 0.05. For
                // #808080: 128*0.95/255 ≈ 0.477, giving a weight of ≈ 0.523, which is dark.
                colorWeight = 1.0D - (((0.25 * redColor) 
                                     + (0.60 * greenColor) 
                                     + (0.10 * blueColor)) / 255.0D);
    
                // Dark means the weighted brightness is below 0.75 of full scale.
                if (colorWeight > 0.25D) {
                    result = true;
                }
            }
        }
        
        return result;
    }
}
