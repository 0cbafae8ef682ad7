package com.raltetro.guardian;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.Set;

/** Kiosk containment via device-owner policy: lock-task allowlist, the agent as
 * persistent HOME, keyguard off, and other launchers hidden. */
final class Kiosk {
    static final String AGENT = "com.raltetro.agent";
    static final ComponentName AGENT_MAIN = new ComponentName(AGENT, AGENT + ".MainActivity");
    static DevicePolicyManager dpm(Context c){return c.getSystemService(DevicePolicyManager.class);}
    static ComponentName admin(Context c){return new ComponentName(c,AdminReceiver.class);}

    /** We + agent allowlisted, agent = HOME, every OTHER launcher hidden.
     * No-op when not device owner. */
    static void setup(Context c) {
        if(!Dpm.isDeviceOwner(c)) return;
        DevicePolicyManager d=dpm(c);
        // This replaces the whole allowlist, so only these two packages may enter lock task.
        d.setLockTaskPackages(admin(c),new String[]{AGENT,c.getPackageName()});
        IntentFilter f=new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME); f.addCategory(Intent.CATEGORY_DEFAULT);
        // The persistent preference routes HOME to the agent's MainActivity.
        d.addPersistentPreferredActivity(admin(c),f,AGENT_MAIN);
        d.setKeyguardDisabled(admin(c), true); // no lock-screen over/around kiosk
        // HIDE every other HOME launcher (remembered so restoreLaunchers can undo it).
        Intent home=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for(ResolveInfo ri:c.getPackageManager().queryIntentActivities(home,0)){
            String p=ri.activityInfo.packageName;
            // The agent, Settings and this app are never hidden, even when they resolve HOME.
            if(p.equals(AGENT)||p.equals("com.android.settings")||p.equals(c.getPackageName())) continue;
            // Only packages whose hide call returned true are recorded, so restoreLaunchers never
            // un-hides a launcher it did not hide.
            if(d.setApplicationHidden(admin(c),p,true)) remember(c,p);
        }
    }

    /** Drop the lock-task allowlist, the agent's HOME preference and the keyguard override. */
    static void release(Context c) {
        if(!Dpm.isDeviceOwner(c)) return;
        DevicePolicyManager d=dpm(c);
        // Launchers stay hidden here; only restoreLaunchers un-hides them.
        d.setLockTaskPackages(admin(c),new String[]{});
        d.clearPackagePersistentPreferredActivities(admin(c),AGENT);
        d.setKeyguardDisabled(admin(c), false);
    }

    private static void remember(Context c, String pkg){
        // Copies the stored set, because the Set returned by getStringSet must not be modified in
        // place.
        Set<String> s=new HashSet<>(c.getSharedPreferences("kiosk",Context.MODE_PRIVATE).getStringSet("hidden",new HashSet<>()));
        s.add(pkg); c.getSharedPreferences("kiosk",Context.MODE_PRIVATE).edit().putStringSet("hidden",s).commit();
    }
    /** Un-hide every launcher we hid; returns how many were un-hidden. */
    static int restoreLaunchers(Context c){
        if(!Dpm.isDeviceOwner(c)) return 0;
        DevicePolicyManager d=dpm(c); int n=0;
        for(String p:c.getSharedPreferences("kiosk",Context.MODE_PRIVATE).getStringSet("hidden",new HashSet<>())){
            if(d.setApplicationHidden(admin(c),p,false)) n++;
        }
        // The record is cleared even for packages whose un-hide returned false, so those are not
        // retried.
        c.getSharedPreferences("kiosk",Context.MODE_PRIVATE).edit().remove("hidden").commit();
        return n;
    }
}
