/*
 * Collects static wrappers, most of which make a single platform or library call: an unchecked
 * cast, a builder constructor, a property read or a forwarded method call. No state is held, so
 * the calls need no order, and each result or exception comes straight from the wrapped API.
 */
package androidx.activity

import android.content.ClipData
import android.content.Context
import android.content.res.TypedArray
import android.graphics.ImageDecoder
import android.text.PrecomputedText
import android.text.TextPaint
import android.util.AttributeSet
import android.view.ContentInfo
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout

object ComponentDialogExternalSyntheticApiModelOutline0 {
    /**
     * The cast is unchecked at compile time, so any other type throws ClassCastException here.
     */
    @JvmStatic fun toHeaderDecodedListener(value: Any): ImageDecoder.OnHeaderDecodedListener { return value as ImageDecoder.OnHeaderDecodedListener }
    @JvmStatic fun createParamsBuilder(textPaint: TextPaint): PrecomputedText.Params.Builder { return PrecomputedText.Params.Builder(textPaint) }
    /**
     * The source value is passed through unchanged and should be one of ContentInfo's SOURCE_
     * constants.
     */
    @JvmStatic fun createContentInfoBuilder(clipData: ClipData, source: Int): ContentInfo.Builder { return ContentInfo.Builder(clipData, source) }
    /**
     * The builder starts from the fields of the given ContentInfo, so a changed copy can be built.
     */
    @JvmStatic fun copyContentInfoBuilder(contentInfo: ContentInfo): ContentInfo.Builder { return ContentInfo.Builder(contentInfo) }
    @JvmStatic fun createUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException { return InspectionCompanion.UninitializedPropertyMapException() }
    /**
     * Reads the dialog's onBackInvokedDispatcher property, a platform type that exists only from
     * API 33 on.
     */
    @JvmStatic fun getBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher { return componentDialog.onBackInvokedDispatcher }
    @JvmStatic fun doNothing() { }
    @JvmStatic fun refreshAutoCompleteResults(searchAutoComplete: SearchView.SearchAutoComplete): Unit { return searchAutoComplete.refreshAutoCompleteResults() }
    @JvmStatic fun setSearchInputMethodMode(searchAutoComplete: SearchView.SearchAutoComplete, mode: Int) { return searchAutoComplete.setInputMethodMode(mode) }
    /**
     * All six arguments are forwarded in order to the View method, which keeps attribute data for
     * inspection.
     */
    @JvmStatic fun saveStyleableAttributeData(coordinatorLayout: CoordinatorLayout, context: Context, styleable: IntArray, attributeSet: AttributeSet?, typedArray: TypedArray, defStyleAttr: Int, defStyleRes: Int): Unit { return coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes) }
}
