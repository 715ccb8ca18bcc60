// Stand-in for the support library's shrunk class a_2 (not served by a reachable registry): it
// holds a_3, the callback that receives the answer to a permission request.
package android.support.v4.app;

public class a_2 {
    public interface a_3 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
