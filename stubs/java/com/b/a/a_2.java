// Stand-in for the rating dialog library's "never ask again" listener.
package com.b.a;

public interface a_2 {

    void a();
}
