package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactory
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.ViewModelInitializer

/**
 * Returns a different value depending on kind: 0, 1, 2 and 3 are handled explicitly, and any other
 * value falls through to the SavedStateHandlesVM lookup.
 */
class o_2(
    @JvmField val activity: ComponentActivity,
    @JvmField val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            // The activity serves as the saved-state owner. The launching intent's extras become
            // the default arguments, or null when there is no intent.
            0 -> SavedStateViewModelFactory(
                activity.application, activity, activity.intent?.extras,
            )

            1 -> activity.reportFullyDrawn()

            2 -> FullyDrawnReporter(
                activity.reportFullyDrawnExecutor,
                o_2(activity, 1),
            )

            3 -> {
                val callback = OnBackPressedDispatcher(e_2(activity, 1))
                // The back-invoker observer is registered only on API 33 and above, and always on
                // the main thread. When called from another thread, the dispatcher is returned
                // before the posted registration runs.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post { activity.addObserverForBackInvoker(callback) }
                    } else {
                        activity.addObserverForBackInvoker(callback)
                    }
                }
                callback
            }

            else -> InitializerViewModelFactory(
                ViewModelInitializer(SavedStateHandlesVM::class.java),
            ).let { factory ->
                activity.viewModelStore.let { store
                    -> activity.let { owner ->
                        val extras =
                            if (owner is HasDefaultViewModelProviderFactory) {
                                // Owners that supply default creation extras pass them through.
                                // Any other owner creates with empty extras.
                                owner.defaultViewModelCreationExtras
                            } else {
                                CreationExtras.Empty
                            }
                        val kls = SavedStateHandlesVM::class.java
                        // An existing SavedStateHandlesVM under this key is reused. Anything else
                        // stored under the key is replaced by a new instance.
                        var viewModel = store.map["androidx.lifecycle.internal.SavedStateHandlesVM"]

                        if (kls.isInstance(viewModel)) {
                            viewModel as SavedStateHandlesVM
                        } else {
                            val mutableExtras = MutableCreationExtras(extras)
                            // The key is passed through the extras because creation goes through
                            // the extras-based path.
                            mutableExtras[ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY] =
                                "androidx.lifecycle.internal.SavedStateHandlesVM"
                            viewModel =
                                try {
                                    factory.a(mutableExtras)
                                } catch (e: AbstractMethodError) {
                                    throw UnsupportedOperationException(
                                        "Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.",
                                    )
                                }
                            store.map["androidx.lifecycle.internal.SavedStateHandlesVM"] = viewModel
                            viewModel
                        }
                    }
                }
            }
        }
}
