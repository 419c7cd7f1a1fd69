package com.lorrovia.camera.translate.ocr.result

import androidx.annotation.Keep

@Keep
data class OcrResult(val blocks: List<Block>)
