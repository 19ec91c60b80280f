// Stand-in for Yandex Div's DivData: a plain type, as DivErrorsReporter names it.
package com.yandex.div2;

public class DivData {
}
