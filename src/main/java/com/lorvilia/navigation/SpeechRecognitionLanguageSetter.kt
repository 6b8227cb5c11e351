/*
 * A function object that forwards each chosen speech recognition language to the view model's
 * setter.
 */
package com.lorvilia.navigation

import com.lorvilia.viewmodel.AppViewModel
import com.lorvilia.voice.SpeechRecognitionLanguage

/**
 * 语音识别语言更新器
 */
class SpeechRecognitionLanguageSetter(private val viewModel: AppViewModel) : (SpeechRecognitionLanguage) -> Unit {
    override fun invoke(language: SpeechRecognitionLanguage) {
        viewModel.setSpeechRecognitionLanguage(language)
    }
}
