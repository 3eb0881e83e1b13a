// Stand-in for the value type of an unidentified library lookup interface (the library copy
// imageloading/ImageLoader, `getImage(key)`). The name is the decompiler/cleaner's, not the
// library's (it is not the app's job-ads repository); only the type is named.
package imageloading

class JobAdsRepository
