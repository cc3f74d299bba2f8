// Stand-in for the cross-promotion app entry shown in the "family apps" list.
package com.lionmobi.family.model;

public class FamilyApp {
    public String iconUrl;
    public String name;
    public String packageName;
    public String buttonText;
}
