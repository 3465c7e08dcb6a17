/*
 * Looks up resource identifiers by name and type in the app's own package, with shortcuts for the
 * drawable and raw types. It returns -1 for an empty name or type, for no usable context, and when
 * the lookup throws.
 */
package app.animation;

import android.content.Context;

import ru.talvovan.app_288000005791.ApplicationCustom;
import util.StringUtils;

public class ResourceHelper {
    
    public static int getResourceId(Context ctx, String resName, String resType) {
        
        // An empty or null name or type returns -1 before any lookup.
        if (StringUtils.orDefault(resName, "").length() == 0)
            return -1;
        
        if (StringUtils.orDefault(resType, "").length() == 0)
            return -1;
                
        // With no context given, it falls back to the application context.
        if (ctx == null)
            ctx = ApplicationCustom.getAppContext();
        
        if (ctx == null)
            return -1;
                
        try {
            // Resources.getIdentifier returns 0 for a name that does not exist, so callers can get
            // either 0 or -1 for a failed lookup.
            return ctx.getResources().getIdentifier(resName, resType, ctx.getPackageName());
        }
        catch(Exception e) {
            return -1;
        }
    }
    
    public static int getDrawableId(Context ctx, String resName) {
        return getResourceId(ctx, resName, "drawable");
    }
    
    public static int getRawId(Context ctx, String resName) {
        return getResourceId(ctx, resName, "raw");
    }
}
