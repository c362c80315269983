// Stand-in for the barcodescanner library's zbar Result: the served ZBarScannerView loads a native
// library in its static initialiser, which cannot load on the JVM, so the package is stood in for.
package me.dm7.barcodescanner.zbar;

public class Result {

    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
