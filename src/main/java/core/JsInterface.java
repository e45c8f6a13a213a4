/*
 * Carries the CallAppFunction flag for page scripts; the constructor keeps no reference to the
 * activity.
 */
package core;

import com.example.wlbsdt.MainActivity;

//页面中以 "android" 访问的对象
public class JsInterface
{
    //为 "false" 时返回键先回退网页历史
    public String CallAppFunction = "false";

    public JsInterface(MainActivity activity)
    {
    }
}
