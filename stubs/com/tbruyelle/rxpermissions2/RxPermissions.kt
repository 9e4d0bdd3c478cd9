// Stand-in for com.tbruyelle.rxpermissions2 (RxPermissions), which no registry serves: a small
// working replacement that checks runtime permissions and asks for them through the activity, with
// only the members this project calls.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

class Permission(val name: String, val granted: Boolean, val shouldShowRequestPermissionRationale: Boolean)

class RxPermissions(private val activity: Activity) {

    // Added on the main thread here, so a request may later come from any thread.
    private val fragment: PermissionsFragment = (activity as FragmentActivity).supportFragmentManager.let { manager ->
        manager.findFragmentByTag(TAG) as PermissionsFragment?
            ?: PermissionsFragment().also { manager.beginTransaction().add(it, TAG).commitNow() }
    }

    fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** One Permission for each name: granted ones at once, the others when the user answers. */
    fun requestEach(vararg permissions: String): Observable<Permission> = Observable.defer {
        val (granted, missing) = permissions.partition { isGranted(it) }
        val known = Observable.fromIterable(granted.map { Permission(it, true, false) })
        if (missing.isEmpty()) known else known.concatWith(fragment.request(missing.toTypedArray()))
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

class PermissionsFragment : Fragment() {
    private var results: ReplaySubject<Permission>? = null

    fun request(permissions: Array<String>): Observable<Permission> {
        val subject = ReplaySubject.create<Permission>()
        results = subject
        requestPermissions(permissions, REQUEST_CODE)
        return subject
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val subject = results ?: return
        results = null
        permissions.forEachIndexed { i, name ->
            subject.onNext(Permission(name, grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED,
                shouldShowRequestPermissionRationale(name)))
        }
        subject.onComplete()
    }

    private companion object {
        const val REQUEST_CODE = 42
    }
}
