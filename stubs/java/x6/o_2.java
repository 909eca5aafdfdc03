// Stand-in for Firebase's RemoteMessage (obfuscated name x6.o_2): the message bundle (a) and its data map (b),
// built once by whoever reads it first. Java, so the map keeps platform types as the calling code expects.
package x6;

import android.os.Bundle;
import java.util.Map;

public class o_2 {
    public final Bundle a;
    public Map<String, String> b;

    public o_2(Bundle a) {
        this.a = a;
    }
}
